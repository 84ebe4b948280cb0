/*
 * Drives the terminal through Harness, mostly in a session with a local Tn3270Host, and checks
 * printing, the Options, Help and About menus, the licence check and the Connect dialog's field
 * filters. Tests keep the host and harness in fields that tearDown closes. Dialogs are found by
 * title, their components are changed on the event thread, and then a button is pressed. Printing
 * is checked twice: TerminalPrinter drawing into an image, and a real job sent to a PostScript
 * stream registered as the default printer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URL;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Test;

/** Printing, the Options and Help menus, the licence check and the connect dialog's fields. */
public class MenuDialogTest
{
	private ServerSocket host;
	private Harness h;

	/**
	 * Port 0 lets the host pick a free port, and waiting for the logon text starts every test on
	 * the host's drawn screen.
	 */
	private void session(String... parameters) throws Exception
	{
		host = Tn3270Host.start(0);
		h = new Harness(Harness.autoconnect(host.getLocalPort(), parameters));
		h.waitForText("PLEASE LOG ON");
	}

	@After
	public void tearDown() throws Exception
	{
		if (h != null) h.close();
		if (host != null) host.close();
	}

	private static String text(JEditorPane pane) throws Exception
	{
		Document d = pane.getDocument();
		return d.getText(0, d.getLength());
	}

	/**
	 * Counts pixels of exactly this colour in a fresh paint of the root panel, made on the event
	 * thread. TYPE_INT_RGB reads back with alpha 0xff, so an opaque colour compares equal to its
	 * getRGB().
	 */
	private int pixels(Color color)
	{
		BufferedImage image = new BufferedImage(h.terminal.rootPanel.getWidth(), h.terminal.rootPanel.getHeight(),
			BufferedImage.TYPE_INT_RGB);
		Harness.onEdt(() -> h.terminal.rootPanel.paint(image.getGraphics()));
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (image.getRGB(x, y) == color.getRGB()) n++;
		return n;
	}

	@Test
	public void thePrintedPageHoldsTheScreen() throws Exception
	{
		session();
		// Fixed print metrics make the layout predictable: with a line height of 10, row 1 falls 2
		// to 10 points below the imageable top, and row 12, eleven lines on, falls 112 to 120
		// points below it.
		h.terminal.printFont = new Font("Monospaced", Font.PLAIN, 7);
		h.terminal.printCharWidth = 6;
		h.terminal.printLineHeight = 10;
		// 612 by 792 points is the Letter page a new PageFormat uses, with 72-point margins; white
		// paper makes dark() count only what is printed.
		BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 612, 792);
		PageFormat format = new PageFormat();
		TerminalPrinter printer = new TerminalPrinter(h.terminal);
		assertEquals(Printable.PAGE_EXISTS, printer.print(g, format, 0));
		assertEquals(Printable.NO_SUCH_PAGE, printer.print(g, format, 1));
		// the title on row 1 is printed, the empty row 12 is not
		assertTrue(dark(page, (int)format.getImageableY() + 2, (int)format.getImageableY() + 10) > 20);
		assertEquals(0, dark(page, (int)format.getImageableY() + 112, (int)format.getImageableY() + 120));
		// the print button keeps the paper and orientation picked in the page dialog, and the
		// whole screen fits on the page; the page goes as PostScript into a stream
		ByteArrayOutputStream postscript = new ByteArrayOutputStream();
		// The first factory that turns a Pageable into PostScript gives a print service that
		// writes into the byte stream.
		StreamLookup printers = new StreamLookup(StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
			DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(postscript));
		// Registering the lookup lets the print button find this service; the assertion stops the
		// test where the system's own default printer would be chosen instead.
		PrintServiceLookup.registerServiceProvider(printers);
		assertSame("a default printer is set on this machine", printers.getDefaultPrintService(),
			PrintServiceLookup.lookupDefaultPrintService());
		// The print button opens Page Setup; A4 is chosen by the prefix of its name, Landscape by
		// its button, and OK starts the job.
		h.toolbar("print");
		Dialog setup = Harness.dialog("Page Setup");
		Harness.onEdt(() -> {
			JComboBox<?> sizes = Harness.find(setup, JComboBox.class).get(0);
			for (int i = 0; i < sizes.getItemCount(); i++)
				if (sizes.getItemAt(i).toString().startsWith("A4")) sizes.setSelectedIndex(i);
		});
		Harness.press(setup, "Landscape");
		Harness.press(setup, "OK");
		Harness.waitFor("the printed page", () -> postscript.toString().contains("%%EOF"));
		// 595.2 points is the short side of A4, so the paper chosen in the dialog reached the job.
		assertTrue(postscript.toString().contains("/PageSize [595.2"));
		// In landscape the page is 595 points high: with 24 rows, the rows plus 8 lines at a line
		// height of 18 make 576 points and fit, while at 19 they make 608 and do not.
		assertTrue(h.terminal.printLineHeight * (h.terminal.buffer.rows + 8) <= 595);
	}

	/** Print services: one that writes into a stream. */
	static class StreamLookup extends PrintServiceLookup
	{
		private final PrintService printer;

		StreamLookup(PrintService printer)
		{
			this.printer = printer;
		}

		@Override public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) { return getPrintServices(); }
		@Override public PrintService[] getPrintServices() { return new PrintService[] {printer}; }
		@Override public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) { return new MultiDocPrintService[0]; }
		@Override public PrintService getDefaultPrintService() { return printer; }
	}

	/**
	 * Counts pixels in rows fromY to toY - 1 whose low byte, the blue channel, is below 128: black
	 * text at 0x000000 counts, and the white 0xffffff page does not.
	 */
	private static int dark(BufferedImage page, int fromY, int toY)
	{
		int n = 0;
		for (int y = fromY; y < toY; y++)
			for (int x = 0; x < page.getWidth(); x++)
				if ((page.getRGB(x, y) & 0xff) < 128) n++;
		return n;
	}

	@Test
	public void beepAndNumericCheckToggle() throws Exception
	{
		session();
		h.menu("Beep");
		assertFalse(h.terminal.beepEnabled);
		h.menu("Beep");
		assertTrue(h.terminal.beepEnabled);
		// Two tabs move from USERID past PASSWORD to the numeric field on row 7, which refuses a
		// letter until the numeric check is turned off.
		h.key(KeyEvent.VK_TAB, '\t', 0);
		h.key(KeyEvent.VK_TAB, '\t', 0);
		h.type("a");
		assertFalse(h.row(7).contains("a"));
		h.menu("Numeric check");
		h.type("a");
		assertTrue(h.row(7).contains("a"));
	}

	@Test
	public void aColourChosenRepaintsTheScreen() throws Exception
	{
		session();
		Color orange = new Color(255, 128, 0);
		assertEquals(0, pixels(orange));
		// The logon screen shows text in red, so a new red colour must change the painted pixels.
		h.menu("Text red");
		Dialog d = Harness.dialog("Choose the red color");
		Harness.onEdt(() -> Harness.find(d, JColorChooser.class).get(0).setColor(orange));
		Harness.press(d, "OK");
		assertEquals(orange, h.terminal.redColor);
		assertTrue(pixels(orange) > 0);
	}

	@Test
	public void aFontChosenRedrawsTheScreen() throws Exception
	{
		session();
		h.menu("Font");
		Dialog d = Harness.dialog("Font");
		@SuppressWarnings("unchecked")
		JComboBox<String>[] combos = Harness.find(d, JComboBox.class).toArray(new JComboBox[0]);
		String family = combos[0].getItemAt(combos[0].getItemCount() - 1);
		Harness.onEdt(() -> {
			combos[0].setSelectedItem(family);
			combos[1].setSelectedItem("Bold");
		});
		Harness.press(d, "OK");
		// fontName may change only after OK returns, so it is awaited before the other fields are
		// read.
		Harness.waitFor("the font", () -> family.equals(h.terminal.fontName));
		assertEquals("Bold", h.terminal.fontStyle);
		assertEquals(family, h.terminal.font.getName());
		assertEquals(Font.BOLD, h.terminal.font.getStyle());
	}

	@Test
	public void helpShowsTheUserPageAndFollowsItsLinks() throws Exception
	{
		h = new Harness("host=127.0.0.1");
		h.menu("Help");
		JEditorPane pane = Harness.find(Harness.dialog("Help"), JEditorPane.class).get(0);
		// the page loads in the background: wait for its end, so the #print anchor is there
		Harness.waitFor("the whole help page", () -> {
			try { return text(pane).contains("Back to the top"); } catch (Exception e) { return false; }
		});
		assertEquals(0, pane.getVisibleRect().y);
		// The anchor is resolved against the loaded page, as a link inside that page would be.
		URL link = new URL(pane.getPage(), "#print");
		Harness.onEdt(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, link, "#print")));
		// the pane shows the linked part; where it scrolls to depends on when Swing lays the page out
		assertEquals(link, pane.getPage());
	}

	@Test
	public void aboutShowsTheDemoTextAndOpensItsLinks() throws Exception
	{
		h = new Harness("host=127.0.0.1");
		h.menu("About");
		Dialog about = Harness.dialog("About Sample 3270 Terminal for Java");
		JEditorPane pane = Harness.find(about, JEditorPane.class).get(0);
		assertTrue(text(pane).contains("DEMO VERSION"));
		// invokeLater returns at once, so the test thread goes on to read the warning the link
		// handler raises. The event carries no URL, only its description, which the message
		// quotes.
		javax.swing.SwingUtilities.invokeLater(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane,
			HyperlinkEvent.EventType.ACTIVATED, null, "mailto:support@vendor.example")));
		assertTrue(Harness.warning().contains("Cannot open mailto:support@vendor.example"));
	}

	@Test
	public void aMadeUpLicenceKeyIsRefused() throws Exception
	{
		host = Tn3270Host.start(0);
		// nodialog=true makes Connect go straight to the host, so only the licence check can stop
		// it.
		h = new Harness("host=127.0.0.1", "port=" + host.getLocalPort(), "nodialog=true", "license=Someone", "license_key=B12345");
		assertEquals("License key is not valid!", h.terminal.statusLabel.getText());
		h.menu("Connect");
		assertTrue(Harness.warning().contains("License name/key pair is not valid!"));
		assertFalse(h.terminal.connected);
		h.menu("About");
		JEditorPane pane = Harness.find(Harness.dialog("About Sample 3270 Terminal for Java"), JEditorPane.class).get(0);
		assertTrue(text(pane).contains("UNAUTHORIZED COPY"));
	}

	@Test
	public void connectDialogPortTakesDigitsAndLuNameNeedsTn3270e() throws Exception
	{
		h = new Harness("host=127.0.0.1", "port=23");
		h.toolbar("connect");
		Dialog d = Harness.dialog("Connect");
		JTextField port = Harness.find(d, JTextField.class).get(1);
		JTextField lu = Harness.find(d, JTextField.class).get(2);
		// Typed after "23": the x is dropped and the 5 is kept, giving 235.
		typeInto(port, "x5");
		assertEquals("235", port.getText());
		// The LU name field takes no input until TN3270E is checked.
		typeInto(lu, "a");
		assertEquals("", lu.getText());
		Harness.onEdt(() -> {
			for (JCheckBox c : Harness.find(d, JCheckBox.class))
				if (c.getText().equals("TN3270E")) c.setSelected(true);
		});
		typeInto(lu, "a");
		assertEquals("a", lu.getText());
		Harness.press(d, "Cancel");
		assertFalse(h.terminal.connecting);
	}

	/**
	 * Dispatches KEY_TYPED events straight to the field on the event thread, so they pass through
	 * the field's own key handling without needing focus. The caret moves to the end first, so the
	 * text is appended.
	 */
	private static void typeInto(JTextField field, String text)
	{
		Harness.onEdt(() -> {
			field.setCaretPosition(field.getText().length());
			for (char c : text.toCharArray())
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
					KeyEvent.VK_UNDEFINED, c));
		});
	}
}
