/*
 * Plays a TN3270 host by hand over a raw loopback socket: each test writes negotiation bytes with
 * send() and checks the terminal's exact reply with expect(). connect() must run first; it starts
 * the terminal with autoconnect parameters and accepts its one connection. Numbers go on the wire
 * as single bytes and strings as ASCII.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/** The terminal's replies to a host's telnet and TN3270E negotiation, seen on the wire. */
public class NegotiationTest
{
	static final int IAC = 255, SB = 250, SE = 240, WILL = 251, WONT = 252, DO = 253, DONT = 254;

	private ServerSocket server;
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private Harness h;

	private void connect(String... parameters) throws Exception
	{
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		h = new Harness(Harness.autoconnect(server.getLocalPort(), parameters));
		socket = server.accept();
		socket.setSoTimeout(10000);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	@After
	public void close() throws Exception
	{
		if (h != null) h.close();
		if (socket != null) socket.close();
		if (server != null) server.close();
	}

	private void send(Object... parts) throws Exception
	{
		for (Object p : parts)
		{
			if (p instanceof String) out.write(((String)p).getBytes("US-ASCII"));
			else out.write((Integer)p);
		}
		out.flush();
	}

	private void expect(Object... parts) throws Exception
	{
		java.io.ByteArrayOutputStream e = new java.io.ByteArrayOutputStream();
		for (Object p : parts)
		{
			if (p instanceof String) e.write(((String)p).getBytes("US-ASCII"));
			else e.write((Integer)p);
		}
		byte[] expected = e.toByteArray();
		byte[] got = new byte[expected.length];
		// Loops because one read may return fewer bytes than asked for. At end of stream the
		// unread tail stays zero and the comparison fails, and the 10-second timeout ends a wait
		// for a reply that never comes. Bytes past the expected length are left for the next
		// expect.
		for (int n = 0; n < got.length; )
		{
			int r = in.read(got, n, got.length - n);
			if (r < 0) break;
			n += r;
		}
		assertArrayEquals(expected, got);
	}

	@Test
	public void tn3270OptionsAreAgreedAndUnknownOnesRefused() throws Exception
	{
		connect("32x80=true");
		send(IAC, DO, 40);
		expect(IAC, WONT, 40);
		send(IAC, DO, 24, IAC, SB, 24, 1, IAC, SE);
		// TERMINAL-TYPE SEND is answered IS with the 32-row type that 32x80=true selects.
		expect(IAC, WILL, 24, IAC, SB, 24, 0, "IBM-3278-3-E", IAC, SE);
		send(IAC, DO, 25, IAC, WILL, 25, IAC, DO, 0, IAC, WILL, 0);
		// Each request is answered with its mirror, in the order received.
		expect(IAC, WILL, 25, IAC, DO, 25, IAC, WILL, 0, IAC, DO, 0);
		// a repeated request is not answered again; unknown options are refused
		send(IAC, DO, 25, IAC, DO, 99, IAC, WILL, 99);
		// Because expect reads exactly the bytes it needs, getting this reply first shows that
		// nothing was sent for the repeated DO 25.
		expect(IAC, WONT, 99, IAC, DONT, 99);
	}

	@Test
	public void tn3270eDeviceTypeFunctionsAndResponses() throws Exception
	{
		connect("tn3270e=true", "luname=LU7");
		send(IAC, DO, 40);
		// With tn3270e=true, the DO 40 that the first test refused is accepted.
		expect(IAC, WILL, 40);
		send(IAC, SB, 40, 8, 2, IAC, SE);
		expect(IAC, SB, 40, 2, 7, "IBM-3278-2-E", 1, "LU7", IAC, SE);
		send(IAC, SB, 40, 2, 4, "IBM-3278-2-E", 1, "LU7", IAC, SE);
		// Once the device type is confirmed, the terminal asks for functions 0, 2 and 4, and the
		// host grants the same list.
		expect(IAC, SB, 40, 3, 7, 0, 2, 4, IAC, SE);
		send(IAC, SB, 40, 3, 4, 0, 2, 4, IAC, SE);
		// a 3270-DATA record that asks for a response; sequence number 0x00ff, whose 0xff is doubled
		send(0, 0, 2, 0, IAC, IAC, 0xf5, 0xc3, 0xc8, 0xc9, IAC, 0xef);
		// A RESPONSE header (data type 2) that repeats the sequence number, with 0xff doubled
		// again, followed by data 0 and IAC EOR.
		expect(2, 0, 0, 0, IAC, IAC, 0, IAC, 0xef);
		h.waitForText("HI");
	}

	@Test
	public void aRejectedLuNameIsShown() throws Exception
	{
		connect("tn3270e=true", "luname=NOSUCH");
		send(IAC, DO, 40, IAC, SB, 40, 8, 2, IAC, SE);
		expect(IAC, WILL, 40, IAC, SB, 40, 2, 7, "IBM-3278-2-E", 1, "NOSUCH", IAC, SE);
		// A DEVICE-TYPE REJECT whose reason the terminal shows as an unknown LU name.
		send(IAC, SB, 40, 2, 6, 5, 3, IAC, SE);
		h.waitForText("IBM mainframe rejects the LU name. The LU name is not known");
	}
}
