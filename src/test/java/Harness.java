import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The applet started in the applet host stand-in, driven as a user would: key events into its key
 * listener, clicks into its screen panel, menu and toolbar commands through actionPerformed.
 */
final class Harness
{
	final tn3270 terminal;
	final JFrame frame;

	Harness(String... parameters) throws Exception
	{
		terminal = AppletHost.open(parameters);
		frame = (JFrame)SwingUtilities.getWindowAncestor(terminal);
		// as a user's window is active before they act: a dialog opened before the new frame takes
		// the focus may lose it to the frame, and the program's dialogs close when they lose the focus
		waitFor("a window focused", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() != null);
	}

	/** The parameters that connect at start to a host on this machine, then the others given. */
	static String[] autoconnect(int port, String... parameters)
	{
		String[] all = new String[parameters.length + 3];
		all[0] = "host=127.0.0.1";
		all[1] = "port=" + port;
		all[2] = "autoconnect=true";
		System.arraycopy(parameters, 0, all, 3, parameters.length);
		return all;
	}

	void close() throws Exception
	{
		terminal.stop();
		onEdt(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	static void onEdt(Runnable r)
	{
		try
		{
			SwingUtilities.invokeAndWait(r);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		waitFor(what, 15000, condition);
	}

	static void waitFor(String what, long millis, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
		onEdt(() -> { });
	}

	/* ------------------------------------------------------------ screen */

	String row(int row)
	{
		StringBuilder s = new StringBuilder();
		for (int col = 1; col <= terminal.buffer.cols; col++)
			s.append((char)(terminal.buffer.getCell(row, col) & 0xff));
		return s.toString();
	}

	String screenText()
	{
		StringBuilder s = new StringBuilder();
		for (int row = 1; row <= terminal.buffer.rows; row++) s.append(row(row)).append('\n');
		return s.toString();
	}

	void waitForText(String text)
	{
		waitFor("'" + text + "' on the screen:\n" + screenText(), () -> screenText().contains(text));
	}

	String status(int index)
	{
		return ((JLabel)terminal.labelPanel.getToolbarComponent(index)).getText();
	}

	/* ------------------------------------------------------------ keys, mouse, commands */

	/** Key events into the key listener; they run later, as a modal dialog a key opens blocks them. */
	private void keys(KeyEvent... events)
	{
		SwingUtilities.invokeLater(() -> {
			for (KeyEvent e : events)
				for (KeyListener l : terminal.getKeyListeners())
				{
					if (e.getID() == KeyEvent.KEY_PRESSED) l.keyPressed(e);
					else if (e.getID() == KeyEvent.KEY_TYPED) l.keyTyped(e);
					else l.keyReleased(e);
				}
		});
		onEdt(() -> { });
	}

	/** A key press and release with its character and modifiers (InputEvent masks). */
	void key(int keyCode, char c, int modifiers)
	{
		long t = System.currentTimeMillis();
		keys(new KeyEvent(terminal, KeyEvent.KEY_PRESSED, t, modifiers, keyCode, c),
			new KeyEvent(terminal, KeyEvent.KEY_RELEASED, t, modifiers, keyCode, c));
	}

	/** A modifier key pressed (down) or released. */
	void hold(int keyCode, boolean down)
	{
		keys(new KeyEvent(terminal, down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
			System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	void key(int keyCode)
	{
		key(keyCode, KeyEvent.CHAR_UNDEFINED, 0);
	}

	void type(String text)
	{
		for (char c : text.toCharArray())
		{
			long t = System.currentTimeMillis();
			int code = KeyEvent.getExtendedKeyCodeForChar(c);
			keys(new KeyEvent(terminal, KeyEvent.KEY_PRESSED, t, 0, code, c),
				new KeyEvent(terminal, KeyEvent.KEY_TYPED, t, 0, KeyEvent.VK_UNDEFINED, c),
				new KeyEvent(terminal, KeyEvent.KEY_RELEASED, t, 0, code, c));
		}
	}

	/** A click of the screen cell at a 1-based row and column; it runs later, as keys do. */
	void click(int row, int col, int count)
	{
		SwingUtilities.invokeLater(() -> {
			int x = terminal.screenPadding + terminal.charWidth / 2 + (col - 1) * terminal.charWidth + 1;
			int y = row * terminal.lineHeight + 1;
			terminal.rootPanel.mouseClicked(new MouseEvent(terminal.rootPanel, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, x, y, count, false, MouseEvent.BUTTON1));
		});
		onEdt(() -> { });
	}

	/** A menu command; it runs later on the event thread, as a modal dialog it opens blocks it. */
	void menu(String command)
	{
		SwingUtilities.invokeLater(() -> terminal.rootPanel.actionPerformed(
			new ActionEvent(terminal.rootPanel, ActionEvent.ACTION_PERFORMED, command)));
		onEdt(() -> { });
	}

	void toolbar(String name)
	{
		SwingUtilities.invokeLater(() -> terminal.actionPerformed(
			new ActionEvent(terminal, ActionEvent.ACTION_PERFORMED, "Toolbar:" + name)));
		onEdt(() -> { });
	}

	/* ------------------------------------------------------------ dialogs */

	static Dialog dialog(String title)
	{
		Dialog[] found = new Dialog[1];
		waitFor("a dialog '" + title + "'", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog)w).getTitle()))
					found[0] = (Dialog)w;
			return found[0] != null;
		});
		return found[0];
	}

	static boolean dialogShowing(String title)
	{
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog)w).getTitle())) return true;
		return false;
	}

	static <T extends Component> List<T> find(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(find((Container)c, type));
		}
		return found;
	}

	static String labels(Container root)
	{
		StringBuilder s = new StringBuilder();
		for (JLabel l : find(root, JLabel.class)) s.append(l.getText()).append('\n');
		return s.toString();
	}

	/** Clicks the button with this text; it runs later, so a modal dialog it closes may return. */
	static void press(Container root, String text)
	{
		for (AbstractButton b : find(root, AbstractButton.class))
			if (text.equals(b.getText()))
			{
				SwingUtilities.invokeLater(b::doClick);
				onEdt(() -> { });
				return;
			}
		fail("no button " + text);
	}

	/** Waits for the warning, returns its text and closes it. */
	static String warning()
	{
		Dialog d = dialog("Warning");
		String text = labels(d);
		press(d, "OK");
		return text;
	}
}
