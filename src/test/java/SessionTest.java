/*
 * Runs whole sessions through Harness against local Tn3270Host servers, plus raw sockets where the
 * host must misbehave and an external emulator process in one test. host() starts a server with
 * the given options on a free port and records it; open() stores the harness; tearDown closes the
 * harness and then every recorded server. Tests check the screen text, the status bar fields, the
 * terminal's fields, and the notes the host writes back about each record it received.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** Sessions with the stand-in TN3270 host, and one with hercules, through the applet. */
public class SessionTest
{
	private final List<ServerSocket> hosts = new ArrayList<>();
	private Harness h;

	private int host(String... options) throws Exception
	{
		ServerSocket s = Tn3270Host.start(0, options);
		hosts.add(s);
		return s.getLocalPort();
	}

	private Harness open(String... parameters) throws Exception
	{
		return h = new Harness(parameters);
	}

	@After
	public void tearDown() throws Exception
	{
		if (h != null) h.close();
		for (ServerSocket s : hosts) s.close();
	}

	@Test
	public void autoconnectShowsTheLogonScreenWithTheLuFromTn3270e() throws Exception
	{
		open("host=127.0.0.1", "port=" + host(), "autoconnect=true", "tn3270e=true", "luname=TERM01");
		h.waitForText("STAND-IN TN3270 HOST IBM-3278-2-E");
		h.waitForText("USABLE AREA 80 X 24");
		assertEquals("online", h.status(4));
		assertEquals("TERM01", h.status(2));
		// "RED" after a Set Attribute of colour red (0xf2): colour bits 0x200000 in the view
		assertTrue(h.row(3).contains("RED"));
		assertEquals(0x200000, h.terminal.buffer.getCell(3, h.row(3).indexOf("RED") + 1) & 0x700000);
	}

	@Test
	public void theToolbarConnectsThroughTheConnectDialog() throws Exception
	{
		int port = host();
		// port=1 only fills the dialog; the real port is typed into its second text field before
		// Connect.
		open("host=127.0.0.1", "port=1");
		h.toolbar("connect");
		Dialog d = Harness.dialog("Connect");
		Harness.onEdt(() -> {
			Harness.find(d, JTextField.class).get(1).setText(String.valueOf(port));
			for (JCheckBox c : Harness.find(d, JCheckBox.class))
				if (c.getText().equals("TN3270E")) c.setSelected(true);
		});
		Harness.press(d, "Connect");
		h.waitForText("STAND-IN TN3270 HOST");
		assertTrue(h.terminal.tn3270eActive);
	}

	@Test
	public void nodialogConnectsToTheHostParameter() throws Exception
	{
		open("host=127.0.0.1", "port=" + host(), "nodialog=true");
		// With nodialog=true the Connect menu connects to the host parameter at once, without
		// showing the dialog.
		h.menu("Connect");
		h.waitForText("STAND-IN TN3270 HOST IBM-3278-2-E");
		assertFalse(Harness.dialogShowing("Connect"));
	}

	@Test
	public void aFailedConnectEndsInItsWarning() throws Exception
	{
		// Binding a listener and then closing it leaves a loopback port that nothing accepts on,
		// so the connect is refused rather than left waiting.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		open("host=127.0.0.1", "port=" + port, "autoconnect=true");
		assertTrue(Harness.warning().contains("Failed to connect: 127.0.0.1:" + port));
		assertFalse(h.terminal.connected);
		assertEquals("offline", h.status(4));

		// Called directly from the test thread; the reserved .invalid top-level name never
		// resolves, so this ends in the lookup failure.
		h.terminal.connect("no-such-host.invalid", "23");
		assertTrue(Harness.warning().contains("DNS name lookup for name : no-such-host.invalid has failed"));
		assertFalse(h.terminal.connected);
	}

	@Test
	public void escAbortsAConnectThatHangs() throws Exception
	{
		// A listener that never accepts, its backlog filled: the next connect waits for an answer.
		ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		List<Socket> fillers = new ArrayList<>();
		try
		{
			boolean filled = false;
			// Connects up to 20 sockets with a 300 ms timeout; the first one that times out shows
			// that the backlog is full. Without that, the terminal's connect would not hang, hence
			// assertTrue(filled).
			for (int i = 0; i < 20 && !filled; i++)
			{
				Socket s = new Socket();
				fillers.add(s);
				try { s.connect(full.getLocalSocketAddress(), 300); } catch (java.net.SocketTimeoutException e) { filled = true; }
			}
			assertTrue(filled);
			open("host=127.0.0.1", "port=" + full.getLocalPort(), "autoconnect=true");
			// The pause lets the connect attempt start and block before Esc is sent.
			Thread.sleep(1000);
			assertTrue(h.terminal.connecting);
			h.key(KeyEvent.VK_ESCAPE, (char)27, 0);
			assertTrue(Harness.warning().contains("Failed to connect"));
			// the session thread clears connecting once the warning's OK has returned
			Harness.waitFor("the connect attempt to end", () -> !h.terminal.connecting);
			assertFalse(h.terminal.connected);
		}
		finally
		{
			for (Socket s : fillers) s.close();
			full.close();
		}
	}

	@Test
	public void typedFieldsAndAidKeysReachTheHost() throws Exception
	{
		open("host=127.0.0.1", "port=" + host(), "autoconnect=true", "tn3270e=true");
		h.waitForText("PLEASE LOG ON");
		// The tab order is USERID, PASSWORD, NUMBER. The host reports the password only by its
		// length, 6 here, and after 12 is typed from row 7, column 21, the cursor sits at column
		// 23.
		h.type("alice");
		h.key(KeyEvent.VK_TAB, '\t', 0);
		h.type("secret");
		h.key(KeyEvent.VK_TAB, '\t', 0);
		h.type("12");
		h.key(KeyEvent.VK_ENTER, '\n', 0);
		h.waitForText("AID ENTER");
		h.waitForText("FIELD 5,21: alice");
		h.waitForText("FIELD 6,21: (6 CHARACTERS)");
		h.waitForText("FIELD 7,21: 12");
		h.waitForText("CURSOR ROW 7 COL 23");
		// F2 sends PF2, Shift+F1 sends PF13 (twelve more than F1), Ctrl+F1 PA1, Scroll Lock Attn,
		// Ctrl+F5 SysReq and Pause Clear; hold() presses and releases the modifier around each
		// key.
		h.key(KeyEvent.VK_F2);
		h.waitForText("AID PF2");
		h.hold(KeyEvent.VK_SHIFT, true);
		h.key(KeyEvent.VK_F1);
		h.hold(KeyEvent.VK_SHIFT, false);
		h.waitForText("AID PF13");
		h.hold(KeyEvent.VK_CONTROL, true);
		h.key(KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
		h.hold(KeyEvent.VK_CONTROL, false);
		h.waitForText("AID PA1");
		h.key(KeyEvent.VK_SCROLL_LOCK);
		h.waitForText("ATTN RECEIVED");
		h.hold(KeyEvent.VK_CONTROL, true);
		h.key(KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
		h.hold(KeyEvent.VK_CONTROL, false);
		h.waitForText("SYSREQ RECEIVED");
		h.key(KeyEvent.VK_PAUSE);
		h.waitForText("CLEAR RECEIVED");
	}

	@Test
	public void sscpLuDataLineGoesUpOnEnter() throws Exception
	{
		open("host=127.0.0.1", "port=" + host("sscp"), "autoconnect=true", "tn3270e=true");
		h.waitForText("ENTER LOGON COMMAND:");
		assertTrue(h.terminal.sscpLuData);
		h.key(KeyEvent.VK_ESCAPE, (char)27, 0); // Reset unlocks the keyboard
		h.type("LOGON ME");
		// Enter sends the typed line as SSCP-LU data, and by the time the host's note shows it,
		// the flag has been cleared.
		h.key(KeyEvent.VK_ENTER, '\n', 0);
		h.waitForText("SSCP-LU DATA: LOGON ME");
		assertFalse(h.terminal.sscpLuData);
	}

	@Test
	public void model32x80GetsThirtyTwoRowsByEraseWriteAlternate() throws Exception
	{
		// 32x80 announces the 32-row terminal type; the host answers with Erase/Write Alternate,
		// and the terminal's query reply reports 80 x 32.
		open("host=127.0.0.1", "port=" + host(), "autoconnect=true", "tn3270e=true", "32x80=true");
		h.waitForText("STAND-IN TN3270 HOST IBM-3278-3-E");
		h.waitForText("USABLE AREA 80 X 32");
		assertEquals(32, h.terminal.buffer.rows);
		// Row 31 holds the PF key line, which the host puts on the second-last row.
		assertTrue(h.row(31).contains("F3=Exit"));
	}

	@Test
	public void tlsSessionShowsItsProtocol() throws Exception
	{
		File dir = Files.createTempDirectory("tls").toFile();
		File keys = new File(dir, "host.p12");
		File trust = new File(dir, "trust.p12");
		File cert = new File(dir, "host.cer");
		// Makes a self-signed RSA key for CN=localhost, exports its certificate and imports it
		// into a trust store; the system properties below point the default key and trust stores
		// at these files.
		keytool("-genkeypair", "-alias", "host", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
			"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
		keytool("-exportcert", "-alias", "host", "-keystore", keys.getPath(), "-storepass", "changeit", "-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "host", "-file", cert.getPath(), "-keystore", trust.getPath(),
			"-storetype", "PKCS12", "-storepass", "changeit");
		System.setProperty("javax.net.ssl.keyStore", keys.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStore", trust.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		open("host=127.0.0.1", "port=" + host("tls"), "autoconnect=true", "ssl=true");
		h.waitForText("STAND-IN TN3270 HOST");
		h.waitFor("the protocol in the status bar", () -> h.status(6).startsWith("TLS"));
	}

	/**
	 * Runs the JDK's own keytool from java.home with the test's console and fails unless it exits
	 * with 0.
	 */
	private static void keytool(String... args) throws Exception
	{
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		command.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	public void userAndPasswordLogOnByThemselves() throws Exception
	{
		// The user and password parameters fill the two fields and send Enter without any typing.
		open("host=127.0.0.1", "port=" + host(), "autoconnect=true", "user=ALICE", "password=SECRET");
		h.waitForText("FIELD 5,21: ALICE");
		h.waitForText("FIELD 6,21: (6 CHARACTERS)");
		h.waitForText("AID ENTER");
	}

	@Test
	public void disconnectFromTheMenuAndFromTheToolbar() throws Exception
	{
		int port = host();
		open("host=127.0.0.1", "port=" + port, "nodialog=true");
		h.menu("Connect");
		h.waitForText("PLEASE LOG ON");
		h.menu("Disconnect");
		Harness.waitFor("offline", () -> h.status(4).equals("offline"));
		h.toolbar("connect");
		Harness.waitFor("online", () -> h.status(4).equals("online"));
		h.toolbar("disconnect");
		Harness.waitFor("offline", () -> h.status(4).equals("offline"));
		// The pause gives a late warning time to show; a disconnect the user asked for must raise
		// none.
		Thread.sleep(500);
		assertFalse(Harness.dialogShowing("Warning"));
	}

	@Test
	public void aHostThatClosesIsReported() throws Exception
	{
		open("host=127.0.0.1", "port=" + host(), "autoconnect=true");
		h.waitForText("PLEASE LOG ON");
		// F3 makes the host send GOODBYE and close the connection.
		h.key(KeyEvent.VK_F3);
		h.waitForText("GOODBYE");
		// found when a write fails: the keepalive's at the latest
		Harness.waitFor("the warning", 90000, () -> Harness.dialogShowing("Warning"));
		assertTrue(Harness.warning().contains("Connection has been closed"));
		assertFalse(h.terminal.connected);
	}

	@Test
	public void theKeepaliveNopGoesOutWhileConnected() throws Exception
	{
		// A bare listener that never answers: bytes are read until IAC NOP (0xff 0xf1). At end of
		// stream b is -1 and the assertion fails, and the 60-second timeout bounds the wait.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			open("host=127.0.0.1", "port=" + server.getLocalPort(), "autoconnect=true");
			try (Socket s = server.accept())
			{
				s.setSoTimeout(60000);
				InputStream in = s.getInputStream();
				int last = 0;
				int b;
				while ((b = in.read()) >= 0 && !(last == 0xff && b == 0xf1)) last = b;
				assertEquals(0xf1, b);
			}
		}
	}

	@Test
	public void withoutALicenceTheSessionClosesAtTheDemoLimit() throws Exception
	{
		open("host=127.0.0.1", "port=" + host(), "autoconnect=true");
		h.waitForText("PLEASE LOG ON");
		Harness.waitFor("the demo countdown", () -> h.terminal.statusLabel.getText().contains("Session will close after"));
		// Shortens the countdown so the limit is reached at once.
		h.terminal.demoCountdown = 1;
		assertTrue(Harness.warning().contains("Without a license, a session must close after 180 seconds"));
		assertFalse(h.terminal.connected);
	}

	@Test
	public void debugWritesTheHexTrace() throws Exception
	{
		// The trace goes to trace.txt in the working directory; deleting it first makes the read
		// see only this session.
		File trace = new File("trace.txt");
		trace.delete();
		open("host=127.0.0.1", "port=" + host(), "autoconnect=true", "debug=true");
		h.waitForText("PLEASE LOG ON");
		String text = new String(Files.readAllBytes(trace.toPath()));
		assertTrue(text.contains("IBM 3.0 size"));
		// ff fd 28 is IAC DO 40, the TN3270E request the host sends first.
		assertTrue(text.contains("ff fd 28"));
		trace.delete();
	}

	@Test
	public void plainTelnetLinesAreSentAndEchoed() throws Exception
	{
		open("host=127.0.0.1", "port=" + host("plain"), "autoconnect=true");
		h.waitForText("PLAIN TELNET HOST");
		h.type("hello ");
		// a key that types no character (Shift) sends and echoes nothing
		h.hold(KeyEvent.VK_SHIFT, true);
		h.key(KeyEvent.VK_W, 'W', InputEvent.SHIFT_DOWN_MASK);
		h.hold(KeyEvent.VK_SHIFT, false);
		h.type("orld");
		h.key(KeyEvent.VK_ENTER, '\n', 0);
		h.waitForText("ECHO: hello World");
		assertTrue(h.screenText().contains("hello World"));
		// No 0xff character appears, so telnet command bytes are not shown as text.
		assertFalse(h.screenText().contains("\u00ff"));
	}

	@Test
	public void herculesLogoScreenIsShown() throws Exception
	{
		int port;
		// Binding port 0 and closing the socket finds a free port for the emulator's console.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		File dir = Files.createTempDirectory("hercules").toFile();
		File conf = new File(dir, "hercules.cnf");
		Files.writeString(conf.toPath(), "CPUSERIAL 000001\nCPUMODEL 3090\nMAINSIZE 16\nNUMCPU 1\nCNSLPORT " + port + "\n0010 3270\n");
		Process hercules = new ProcessBuilder("hercules", "-f", conf.getPath(), "-d").directory(dir)
			.redirectErrorStream(true).redirectOutput(new File(dir, "hercules.log")).redirectInput(ProcessBuilder.Redirect.PIPE).start();
		try
		{
			// Waits until the port accepts, then half a second more, before the terminal connects.
			Harness.waitFor("hercules on port " + port, () -> {
				try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; }
			});
			Thread.sleep(500);
			open("host=127.0.0.1", "port=" + port, "autoconnect=true");
			h.waitForText("Hercules Version");
			h.waitForText("My PC thinks it's a MAINFRAME");
		}
		finally
		{
			// The process is killed even when an assertion fails.
			hercules.destroyForcibly().waitFor();
		}
	}
}
