/*
 * Turns keyboard events into terminal actions. In 3270 mode, which connection.binaryMode selects,
 * keys go through terminal.screen via pressKey or typeChar, and whatever readOutput returns is
 * sent with connection.sendData; otherwise each typed character goes out raw. The three callbacks
 * coordinate through flags on terminal: shiftDown, ctrlDown, ctrlPressedAlone and
 * ignoreNextKeyTyped. keyPressed handles modifiers, clipboard shortcuts and special keys; keyTyped
 * handles plain characters; keyReleased clears the modifiers and handles Print Screen. When a send
 * fails, a message is written onto the screen instead of the exception being passed on.
 */
import java.awt.Event;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

// Handles key events from connection screen
final class TerminalKeyListener extends KeyAdapter
{
	private tn3270 terminal;

	public TerminalKeyListener(tn3270 terminal)
	{
		this.terminal = terminal;
	}
	@Override
	public final void keyReleased(KeyEvent e)
    {
		super.keyReleased(e);
		if (tn3270.DEBUG) System.out.println("keyReleased");
        int key = e.getKeyCode();
        // Print Screen is acted on at release: screen.pressKey builds the output, it is sent, the
        // status and display are refreshed, and the return skips the modifier handling below.
        if (key == KeyEvent.VK_PRINTSCREEN && e.isActionKey())
        {
			if (tn3270.DEBUG) System.out.println("do prt key");
			terminal.screen.pressKey(key, terminal.shiftDown, terminal.ctrlDown);
			byte[] dataBuffer = terminal.screen.readOutput();
			if (tn3270.DEBUG)
			{
				if (dataBuffer != null)
				{
					System.out.println("keyReleased says " + dataBuffer.length);
				}
			}
			// readOutput may return null or an empty array when there is nothing to send.
			if (dataBuffer != null && dataBuffer.length > 0)
			{
				try
				{
					terminal.connection.sendData(dataBuffer, dataBuffer.length);
				}
				catch (IOException err)
				{
					terminal.screen.writeText("Failed to send data to host.\n\r");
					terminal.requestRepaint();
				}
			}
			terminal.updateStatus(terminal.screen.getColumn(), terminal.screen.getRow());
			terminal.requestRepaint();
			return;
		}
        boolean updateKeys = false;
        if (key == KeyEvent.VK_SHIFT)
        {
			updateKeys = true;
			terminal.shiftDown = false;
        }
        if (key == KeyEvent.VK_CONTROL)
        {
			updateKeys = true;
			// Ctrl is tracked in ctrlDown; keyPressed sets it and only this release clears it.
			terminal.ctrlDown = false;
			// keyPressed clears ctrlPressedAlone on any later key, so the function key goes out
			// only when Ctrl was pressed and released with no other key in between.
			if (terminal.ctrlPressedAlone)
			{
				terminal.ctrlPressedAlone = false;
				if (tn3270.DEBUG) System.out.println("CTRL key action");
				terminal.sendFunctionKey(-17);
			}
        }
        if (updateKeys)
        {
			// Refreshes the PF key labels for the new Shift and Ctrl state.
			terminal.updatePfKeys(terminal.shiftDown, terminal.ctrlDown);
        }
    }
	@Override
	public final void keyTyped(KeyEvent e)
    {
		super.keyTyped(e);
        char c = e.getKeyChar();
		// Characters typed with Ctrl held are dropped here; keyPressed handles those combinations.
		if (terminal.ctrlDown)
		{
			return;
		}
		// Swallows exactly one typed event, the one that follows a key keyPressed already handled
		// (Meta-C, Meta-A, Meta-V or numpad Enter).
		if (terminal.ignoreNextKeyTyped)
		{
			terminal.ignoreNextKeyTyped = false;
			return;
		}
        if (tn3270.DEBUG) System.out.println("keyTyped: " + e.getKeyCode() + " " + (int)c);
        if (e.isActionKey() || c == '\t' || c == 27 || c == '\n' || c == '\r' || c == '\b' || c == 127)
        {
			// these keys are handled in keyPressed
        }
        else
        {
			if (c == '\b')
			{
				terminal.screen.selectKey(0x0005);
			}
			else
			{
				terminal.screen.typeChar(e.getKeyChar());
			}
			byte[] dataBuffer = terminal.screen.readOutput();
			// Output is sent only when its first byte is nonzero.
			if (dataBuffer != null && dataBuffer.length > 0 && dataBuffer[0] != 0)
			{
				try
				{
					terminal.connection.sendData(dataBuffer, dataBuffer.length);
				}
				catch (IOException err)
				{
					terminal.screen.writeText("Failed to send data to host.\n\r");
					terminal.requestRepaint();
				}
			}
			terminal.requestRepaint();
			terminal.updateStatus(terminal.screen.getColumn(), terminal.screen.getRow());
        }
    }
	@Override
	public final void keyPressed(KeyEvent event)
    {
		super.keyPressed(event);
        int key = event.getKeyCode();
        int modifiers = event.getModifiers();
        if (tn3270.DEBUG) System.out.println("You pressed: " + key + " " + event.getKeyChar() + " " + event.isActionKey());
        boolean numpad = false;
		if (event.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD)
		{
			numpad = true;
		}
		// While a connection attempt is in progress, any key aborts it and does nothing else.
		if (terminal.connecting)
		{
			if (terminal.connection != null)
			{
				terminal.connection.abort();
			}
			return;
		}
		if (!terminal.connected)
		{
			return; // ignore
		}
		// In SSCP-LU data mode, and below in second-line input mode, Enter sends the current line
		// through screen.sendCurrentLine instead of going through pressKey.
		if (terminal.sscpLuData && key == KeyEvent.VK_ENTER)
		{
			if (terminal.screen != null)
			{
				terminal.screen.sendCurrentLine();
			}
			return;
		}
		if (terminal.secondLineInputMode && key == KeyEvent.VK_ENTER)
		{
			if (terminal.screen != null)
			{
				terminal.screen.sendCurrentLine();
			}
			return;
		}
		// Any key cancels a pending Ctrl-alone action; the Ctrl branch below sets it again when
		// this key is Ctrl itself.
		terminal.ctrlPressedAlone = false;
		if (terminal.connection.binaryMode)
		{
			// Modifier keys only update state and the PF labels; Alt and Meta change no flag and
			// just refresh the labels.
			if (key == KeyEvent.VK_SHIFT || key == KeyEvent.VK_CONTROL || key == KeyEvent.VK_ALT || key == KeyEvent.VK_META)
			{
				if (key == KeyEvent.VK_SHIFT)
				{
					terminal.shiftDown = true;
				}
				if (key == KeyEvent.VK_CONTROL)
				{
					terminal.ctrlDown = true;
					terminal.ctrlPressedAlone = true;
				}
				terminal.updatePfKeys(terminal.shiftDown, terminal.ctrlDown);
			}
			else
			if (key == KeyEvent.VK_UNDEFINED || key == 1022)
			{
				// no action for these key codes
			}
			else
			{
				if (!terminal.focused)
				{
					terminal.markFocused();
				}
				// Meta shortcuts set ignoreNextKeyTyped because ctrlDown stays false with Meta, so
				// keyTyped would otherwise type the letter.
				if (key == KeyEvent.VK_C && (modifiers & Event.META_MASK) == Event.META_MASK)
				{
					terminal.copySelection();
					terminal.selecting = false;
					terminal.invalidateScreen();
					terminal.requestRepaint();
					terminal.ignoreNextKeyTyped = true;
					return;
				}
				if (key == KeyEvent.VK_A && (modifiers & Event.META_MASK) == Event.META_MASK)
				{
					if (tn3270.DEBUG) System.out.println("OnSelectAll");
					terminal.selectAll();
					terminal.invalidateScreen();
					terminal.requestRepaint();
					terminal.ignoreNextKeyTyped = true;
					return;
				}
				if (key == KeyEvent.VK_V && (modifiers & Event.META_MASK) == Event.META_MASK)
				{
					terminal.pasteClipboard();
					terminal.selecting = false;
					terminal.invalidateScreen();
					terminal.requestRepaint();
					terminal.ignoreNextKeyTyped = true;
					return;
				}
				// No ignoreNextKeyTyped is needed here, because ctrlDown is set while Ctrl is held
				// and keyTyped already returns early.
				if (key == KeyEvent.VK_C && (modifiers & Event.CTRL_MASK) == Event.CTRL_MASK)
				{
					// While showMenuBar is set, Ctrl-C, Ctrl-A and Ctrl-V return here without
					// acting.
					if (!terminal.showMenuBar)
					{
						terminal.copySelection();
						terminal.selecting = false;
						terminal.invalidateScreen();
						terminal.requestRepaint();
					}
					return;
				}
				if (key == KeyEvent.VK_A && (modifiers & Event.CTRL_MASK) == Event.CTRL_MASK)
				{
					if (!terminal.showMenuBar)
					{
						terminal.selectAll();
						terminal.invalidateScreen();
						terminal.requestRepaint();
					}
					return;
				}
				if (key == KeyEvent.VK_V && (modifiers & Event.CTRL_MASK) == Event.CTRL_MASK)
				{
					if (!terminal.showMenuBar)
					{
						terminal.pasteClipboard();
						terminal.selecting = false;
						terminal.invalidateScreen();
						terminal.requestRepaint();
					}
					return;
				}
				// Any other key ends an active selection and invalidates the screen so the
				// highlight is removed.
				if (terminal.selecting)
				{
					terminal.selecting = false;
					terminal.invalidateScreen();
				}
				boolean numpadEnter = false;
				// Numpad Enter is detected by its key location and its '\n' character, then sent
				// to pressKey as code 32002 so it stays apart from the main Enter key.
				if (numpad && event.getKeyChar() == KeyEvent.VK_ENTER)
				{
					terminal.ignoreNextKeyTyped = true;
					numpadEnter = true;
					if (tn3270.DEBUG) System.out.println("KEYEVENT_VK_NUMPADENTER");
					key = 32002; // numpad enter
				}
				// Plain character keys are left to keyTyped, except AltGr (Ctrl+Alt), whose
				// character is entered here because keyTyped drops it while ctrlDown is set.
				if (!numpadEnter && !event.isActionKey() && key != KeyEvent.VK_ESCAPE && key != KeyEvent.VK_DELETE && key != KeyEvent.VK_TAB && key != KeyEvent.VK_ENTER && key != KeyEvent.VK_BACK_SPACE)
				{
					// Only exactly Ctrl plus Alt types the character; a character key with any
					// other modifiers does nothing here.
					if (modifiers == (Event.CTRL_MASK + Event.ALT_MASK))   //pc altgr
					{
						if (tn3270.DEBUG) System.out.println("pc altgr");
						terminal.screen.typeChar(event.getKeyChar());
						byte[] dataBuffer = terminal.screen.readOutput();
						if (dataBuffer != null && dataBuffer.length > 0 && dataBuffer[0] != 0)
						{
							try
							{
								terminal.connection.sendData(dataBuffer, dataBuffer.length);
							}
							catch (IOException err)
							{
								terminal.screen.writeText("Failed to send data to host.\n\r");
								terminal.requestRepaint();
							}
						}
						terminal.requestRepaint();
						terminal.updateStatus(terminal.screen.getColumn(), terminal.screen.getRow());
					}
				}
				else
				{
					// Action keys, Escape, Delete, Tab, Enter, Backspace and numpad Enter all go
					// to pressKey together with the current Shift and Ctrl state.
					terminal.screen.pressKey(key, terminal.shiftDown, terminal.ctrlDown);
					byte[] dataBuffer = terminal.screen.readOutput();
					if (tn3270.DEBUG)
					{
						if (dataBuffer != null)
						{
							System.out.println("terminal.keypressed2 says " + dataBuffer.length);
						}
					}
					if (dataBuffer != null && dataBuffer.length > 0)
					{
						try
						{
							terminal.connection.sendData(dataBuffer, dataBuffer.length);
						}
						catch (IOException err)
						{
							terminal.screen.writeText("Failed to send data to host.\n\r");
							terminal.requestRepaint();
						}
					}
					terminal.updateStatus(terminal.screen.getColumn(), terminal.screen.getRow());
					terminal.requestRepaint();
				}
			}
		}
		else if (event.getKeyChar() != KeyEvent.CHAR_UNDEFINED)
		{
			// not in 3270 mode: send the typed character as a single byte; a key that types no
			// character sends nothing
			byte[] dataBuffer = new byte[1];
			// The cast keeps only the low 8 bits: é (0xE9) is sent as 0xE9, and characters above
			// 0xFF lose their high bits.
			dataBuffer[0] = (byte)event.getKeyChar();
			terminal.connection.sendRaw(dataBuffer, 1);
			// The character is echoed locally only when localEcho is set.
			if (terminal.localEcho)
			{
				terminal.screen.writeText(String.valueOf(event.getKeyChar()));
			}
		}
    }
}
