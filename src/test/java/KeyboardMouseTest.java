/*
 * Drives the terminal's keyboard map, PF buttons, mouse clicks and drags, clipboard and screen
 * hotspots as a user would. Most tests open a session against a host socket from Tn3270Host.start,
 * then wait for its logon text. Afterwards they read the screen, the buttons or the system
 * clipboard, or wait for the text the host writes back, such as "AID PF4". Key and mouse input go
 * through Harness helpers, through the focus manager, or by calling the panel's listeners on the
 * event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The keyboard map, the PF buttons, the mouse, the clipboard and the hotspots. */
public class KeyboardMouseTest
{
	/**
	 * Kept so tearDown can close it; it is set by session and by the Alt+O test.
	 */
	private ServerSocket host;
	/**
	 * Stays null when a test fails before creating a harness, which tearDown checks.
	 */
	private Harness h;

	private Harness session(String... parameters) throws Exception
	{
		// The port actually bound, read back with getLocalPort, is what goes into the autoconnect
		// parameters.
		host = Tn3270Host.start(0);
		h = new Harness(Harness.autoconnect(host.getLocalPort(), parameters));
		// Returning only after the logon text means the session is connected before any key is
		// sent.
		h.waitForText("PLEASE LOG ON");
		return h;
	}

	@After
	public void tearDown() throws Exception
	{
		// The terminal stops before the host socket is closed.
		if (h != null) h.close();
		if (host != null) host.close();
	}

	@Test
	public void theKeylayoutFileMapsTheKeys() throws Exception
	{
		File map = new File("target/test-keys");
		// The map holds a comment, a blank line, two valid entries, an unknown key name and an
		// unknown action, so loading must skip the bad lines rather than fail.
		Files.writeString(map.toPath(), "# test map\n\nF1 pf3\nENTER enter\nBOGUS pf1\nF2 nosuch\n");
		session("keylayout=target/test-keys");
		// The key table text runs each key name and its action together, as in "F1pf3".
		assertTrue(h.terminal.keyTableText.contains("F1pf3"));
		assertFalse(h.terminal.keyTableText.contains("BOGUS"));
		// F2 is mapped to a nonexistent action, so pressing it must send nothing; it goes before
		// F1 so any PF2 it sent would be on screen by the time GOODBYE arrives.
		h.key(KeyEvent.VK_F2); // mapped to no action
		h.key(KeyEvent.VK_F1);
		h.waitForText("GOODBYE");
		assertFalse(h.screenText().contains("AID PF2"));
	}

	@Test
	public void defineKeyReadsKeyNamesModifiersAndActions() throws Exception
	{
		h = new Harness("host=127.0.0.1");
		ScreenBuffer2 screen = h.terminal.screen;
		// Emptying both the map and the labels lets each defineKey result be checked on its own.
		screen.clearKeyMap();
		java.util.Arrays.fill(screen.keyLabels, null);
		screen.defineKey("F24 pf24");
		screen.defineKey("SHIFT_F3 pf15");
		screen.defineKey("CTRL_F12 clear");
		screen.defineKey("SHIFT_CTRL_F1 dup");
		screen.defineKey("PAUSE clear");
		screen.defineKey("BREAK attn");
		screen.defineKey("NUMPAD_ENTER enter");
		screen.defineKey("f1 pf1");
		screen.defineKey("F5 PF5");
		screen.defineKey(" F6 pf6");
		// A label's index is the F-key number minus one, plus 24 for Shift, 48 for Ctrl or 72 for
		// both: SHIFT_F3 is 24 + 2 = 26, CTRL_F12 is 48 + 11 = 59.
		assertEquals("pf24", screen.keyLabels[23]);
		assertEquals("pf15", screen.keyLabels[26]);
		assertEquals("clear", screen.keyLabels[59]);
		assertEquals("dup", screen.keyLabels[72]);
		assertEquals("attn", screen.keyLabels[106]);
		assertEquals("enter", screen.keyLabels[108]);
		// F1, F5 and F6 (indices 0, 4, 5) were given with a lowercase name, an uppercase action
		// and a leading space, and each is rejected.
		assertNull(screen.keyLabels[0]);
		assertNull(screen.keyLabels[4]);
		assertNull(screen.keyLabels[5]);
	}

	@Test
	public void keyboardLayoutShowsTheMap() throws Exception
	{
		h = new Harness("host=127.0.0.1");
		h.menu("Keyboard layout");
		JEditorPane pane = Harness.find(Harness.dialog("Keyboard layout"), JEditorPane.class).get(0);
		String text = pane.getDocument().getText(0, pane.getDocument().getLength());
		assertTrue(text.contains("F1pf1"));
		assertTrue(text.contains("PRINTSCREENprint"));
	}

	@Test
	public void pfButtonsFollowTheModifiersAndTheViewMenu() throws Exception
	{
		session();
		assertEquals("pf1", h.terminal.f1Button.getText());
		assertTrue(h.terminal.f13Button.isVisible());
		// Holding Shift relabels the first button row pf13 to pf24 and hides the second row.
		h.hold(KeyEvent.VK_SHIFT, true);
		assertEquals("pf13", h.terminal.f1Button.getText());
		assertFalse(h.terminal.f13Button.isVisible());
		h.hold(KeyEvent.VK_SHIFT, false);
		// Control turns the same buttons into the PA keys and attention.
		h.hold(KeyEvent.VK_CONTROL, true);
		assertEquals("pa1", h.terminal.f1Button.getText());
		assertEquals("attn", h.terminal.f6Button.getText());
		h.hold(KeyEvent.VK_CONTROL, false);
		assertEquals("pf1", h.terminal.f1Button.getText());
		h.toolbar("f4");
		h.waitForText("AID PF4");
		h.toolbar("pa3");
		h.waitForText("AID PA3");
		// Each menu item toggles one button row, so the second call on "Toolbar f1 - f12" shows
		// the row again.
		h.menu("Toolbar f1 - f12");
		assertFalse(h.terminal.f1Button.isVisible());
		assertTrue(h.terminal.f13Button.isVisible());
		h.menu("Toolbar f13 - f24");
		assertFalse(h.terminal.f13Button.isVisible());
		h.menu("Toolbar extra keys");
		assertFalse(h.terminal.clearButton.isVisible());
		h.menu("Toolbar f1 - f12");
		assertTrue(h.terminal.f1Button.isVisible());
	}

	/** A key press through the terminal's whole key handling: listeners, then key bindings. */
	private void dispatch(int keyCode, int modifiers)
	{
		// Unlike Harness.key, which calls only the key listeners, this path also reaches menu
		// accelerators such as Alt+O and Ctrl+C.
		SwingUtilities.invokeLater(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(
			new KeyEvent(h.terminal, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED)));
		// Waits until the queued dispatch has run.
		Harness.onEdt(() -> { });
	}

	@Test
	public void altOOpensConnectAndF10StaysAPfKey() throws Exception
	{
		// There is no autoconnect, so the connection has to come from the dialog that Alt+O opens.
		h = new Harness("host=127.0.0.1", "port=" + (host = Tn3270Host.start(0)).getLocalPort());
		dispatch(KeyEvent.VK_O, InputEvent.ALT_DOWN_MASK);
		Harness.press(Harness.dialog("Connect"), "Connect");
		h.waitForText("PLEASE LOG ON");
		// F10 is a common Swing binding for selecting the menu bar; the empty selected path checks
		// that no menu was opened.
		dispatch(KeyEvent.VK_F10, 0);
		h.waitForText("AID PF10");
		assertEquals(0, MenuSelectionManager.defaultManager().getSelectedPath().length);
	}

	@Test
	public void aClickMovesTheCursorAndADoubleClickSendsEnter() throws Exception
	{
		session();
		// click takes 1-based cells, and getRow and getColumn report the same numbering.
		h.click(7, 25, 1);
		assertEquals(7, h.terminal.screen.getRow());
		assertEquals(25, h.terminal.screen.getColumn());
		// A double click moves the cursor there and sends Enter; the host echoes the cursor
		// position it received.
		h.click(5, 21, 2);
		h.waitForText("AID ENTER");
		h.waitForText("CURSOR ROW 5 COL 21");
	}

	@Test
	public void aDoubleClickSelectsTheWordWhenEnterIsOff() throws Exception
	{
		session("2xclick=false");
		// Column 12 lies in "LOG", so the word's columns 10 to 12 become the selection.
		h.click(3, 12, 2); // in "PLEASE LOG ON"
		assertTrue(h.terminal.selecting);
		assertEquals(3, h.terminal.selStartRow);
		assertEquals(10, h.terminal.selStartCol);
		assertEquals(12, h.terminal.selEndCol);
	}

	@Test
	public void dragSelectAllCopyAndPaste() throws Exception
	{
		session();
		Harness.waitFor("the focus", () -> h.terminal.focused);
		Harness.onEdt(() -> {
			ScreenPanel p = h.terminal.rootPanel;
			int lh = h.terminal.lineHeight;
			int cw = h.terminal.charWidth;
			// x0 is the centre of column 1, so adding 7 * cw lands in column 8 and 2 * cw in
			// column 3; the extra 2 pixels keep the point off a cell edge.
			int x0 = h.terminal.screenPadding + cw / 2;
			// from row 5, column 8 down and left to row 7, column 3 ("USERID" ... "NUMBER")
			p.mousePressed(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, x0 + 7 * cw + 2, 5 * lh, 1, false, MouseEvent.BUTTON1));
			p.mouseDragged(new MouseEvent(p, MouseEvent.MOUSE_DRAGGED, 0, 0, x0 + 2 * cw + 2, 7 * lh, 1, false, MouseEvent.BUTTON1));
			p.mouseReleased(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, 0, x0 + 2 * cw + 2, 7 * lh, 1, false, MouseEvent.BUTTON1));
		});
		assertTrue(h.terminal.selecting);
		// the columns between the two ends are highlighted on each row
		assertEquals(0x4000000, h.terminal.buffer.getRow(6)[3] & 0x4000000);
		dispatch(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK); // Edit > Copy's accelerator
		// The block is columns 3 to 8 of rows 5 to 7, rows joined by newlines and ended by a NUL.
		assertEquals("USERID\nPASSWO\nNUMBER\0", clipboard());
		// Copying ends the selection.
		assertFalse(h.terminal.selecting);
		h.menu("Select All");
		assertTrue(h.terminal.selecting);
		h.toolbar("copy");
		String all = clipboard();
		// Select All copies all 24 rows.
		assertEquals(24, all.split("\n").length);
		assertTrue(all.startsWith(h.row(1) + "\n"));

		// The two pasted lines fill consecutive input fields: "bob" on row 5 and the password,
		// shown as asterisks, on row 6.
		Harness.onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("bob\nsecret"), null));
		h.menu("Paste");
		assertTrue(h.row(5).contains("bob"));
		assertTrue(h.row(6).contains("******"));
		// Pasting alone must send no AID; the pause gives any unwanted send time to appear.
		Thread.sleep(500);
		assertFalse(h.screenText().contains("AID"));
		h.key(KeyEvent.VK_ENTER, '\n', 0);
		// The host reports the password field by its length, not its text.
		h.waitForText("FIELD 5,21: bob");
		h.waitForText("FIELD 6,21: (6 CHARACTERS)");
	}

	private static String clipboard() throws Exception
	{
		// Throws if the clipboard holds no string.
		return (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	@Test
	public void hotspotsSendTheirKeyOrOpenTheirAddress() throws Exception
	{
		session();
		// The test expects a warning that the browser cannot be started, then reads it and closes
		// it.
		h.click(24, 5, 1); // www.example.com
		assertTrue(Harness.warning().contains("Web browser cannot be started"));
		// A key-label hotspot sends its key, here PF3, which the host answers with GOODBYE.
		h.click(23, 3, 1); // F3=Exit
		h.waitForText("GOODBYE");
	}

	@Test
	public void markUrlsFlagsKeyLabelsAndAddresses() throws Exception
	{
		h = new Harness("host=127.0.0.1");
		ScreenBuffer b = h.terminal.buffer;
		String line = "F1 PF F12=Help F5=Go http://a.b www.c.d x";
		// setCell takes 1-based columns, so character i of the string goes to column i + 1.
		for (int i = 0; i < line.length(); i++) b.setCell(line.charAt(i), 2, i + 1);
		b.markUrls();
		StringBuilder flagged = new StringBuilder();
		for (int col = 1; col <= line.length(); col++)
			flagged.append((b.getCell(2, col) & 0x8000000) != 0 ? '^' : ' ');
		// Only a key name followed by "=" is flagged, and only up to the "=" (F12 and F5). A bare
		// "F1" or "PF" is not flagged. Addresses with or without a scheme are flagged whole.
		assertEquals("      ^^^      ^^    ^^^^^^^^^^ ^^^^^^^  ", flagged.toString());
	}
}
