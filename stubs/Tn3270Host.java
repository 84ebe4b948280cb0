/*
 * Stand-in for a mainframe's TN3270 server and one small application, written from the protocols
 * (Telnet RFC 854/856/885/1091, TN3270 RFC 1576, TN3270E RFC 2355 and the 3270 data stream), so the
 * terminal can hold a real session on this machine.
 *
 *   java stubs/Tn3270Host.java PORT [tls] [sscp] [plain]
 *
 * It listens on 127.0.0.1 only. Per connection it negotiates TN3270E (or, when the client refuses,
 * TERMINAL-TYPE, EOR and BINARY), sends a Read Partition Query, then a logon screen; each inbound
 * record is decoded and answered with a screen that shows it. tls: the same over TLS with the key
 * store that javax.net.ssl.keyStore names. sscp: with TN3270E, an SSCP-LU-DATA exchange comes
 * first. plain: no 3270 negotiation, a line of text and then an echo of each line received.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;

public final class Tn3270Host implements Runnable
{
	static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
	static final int EOR = 239, BRK = 243, IP = 244, AO = 245, NOP = 241;
	static final int BINARY = 0, TERMINAL_TYPE = 24, OPT_EOR = 25, TN3270E = 40;
	static final Charset EBCDIC = Charset.forName("IBM037");
	static final int COLS = 80;

	/* field attributes: protected, numeric, intensified, non-display */
	static final int PROT = 0x20, NUM = 0x10, HIGH = 0x08, HIDDEN = 0x0c;

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private final boolean sscp;
	private final boolean plain;
	private final ByteArrayOutputStream record = new ByteArrayOutputStream();
	private boolean tn3270e;
	private String terminalType = "";
	private int rows = 24;
	private int sequence;
	private final List<String> notes = new ArrayList<>();

	private Tn3270Host(Socket socket, boolean sscp, boolean plain) throws IOException
	{
		this.socket = socket;
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
		this.sscp = sscp;
		this.plain = plain;
	}

	/**
	 * Listens on the loopback port (0 picks a free one) and serves each connection on its own
	 * thread. Options: tls, sscp, plain.
	 */
	public static ServerSocket start(int port, String... options) throws IOException
	{
		List<String> opts = Arrays.asList(options);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		ServerSocket server = opts.contains("tls")
			? SSLServerSocketFactory.getDefault().createServerSocket(port, 50, loopback)
			: new ServerSocket(port, 50, loopback);
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed())
			{
				try
				{
					Socket s = server.accept();
					new Thread(new Tn3270Host(s, opts.contains("sscp"), opts.contains("plain"))).start();
				}
				catch (IOException e)
				{
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		ServerSocket server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Tn3270Host listening on 127.0.0.1:" + server.getLocalPort());
		Thread.currentThread().join();
	}

	@Override
	public void run()
	{
		try
		{
			if (plain) lineMode();
			else session();
		}
		catch (IOException e)
		{
		}
		finally
		{
			try { socket.close(); } catch (IOException e) { }
		}
	}

	/* ---------------------------------------------------------------- telnet */

	private void send(int... bytes) throws IOException
	{
		for (int b : bytes) out.write(b);
		out.flush();
	}

	private int read() throws IOException
	{
		int b = in.read();
		if (b < 0) throw new EOFException();
		return b;
	}

	/**
	 * Reads the next telnet unit: {EOR, record bytes}, {SB, option and payload},
	 * {WILL|WONT|DO|DONT, option} or {command} for IAC BRK, IP, AO and the like. Data bytes
	 * collect into the record until IAC EOR; IAC IAC is a data byte 0xFF; IAC NOP is skipped.
	 */
	private int[] next() throws IOException
	{
		while (true)
		{
			int b = read();
			if (b != IAC)
			{
				record.write(b);
				continue;
			}
			int c = read();
			switch (c)
			{
				case IAC:
					record.write(IAC);
					break;
				case NOP:
					break;
				case EOR:
				{
					byte[] r = record.toByteArray();
					record.reset();
					int[] unit = new int[r.length + 1];
					unit[0] = EOR;
					for (int i = 0; i < r.length; i++) unit[i + 1] = r[i] & 0xff;
					return unit;
				}
				case SB:
				{
					ByteArrayOutputStream sub = new ByteArrayOutputStream();
					sub.write(SB);
					while (true)
					{
						int x = read();
						if (x == IAC && (x = read()) == SE) break;
						sub.write(x);
					}
					byte[] r = sub.toByteArray();
					int[] unit = new int[r.length];
					for (int i = 0; i < r.length; i++) unit[i] = r[i] & 0xff;
					return unit;
				}
				case WILL: case WONT: case DO: case DONT:
					return new int[] {c, read()};
				default:
					return new int[] {c};
			}
		}
	}

	/** The next subnegotiation of an option; option replies in between are skipped. */
	private int[] subnegotiation(int option) throws IOException
	{
		int[] u;
		while ((u = next())[0] != SB || u[1] != option)
		{
		}
		return u;
	}

	private void subnegotiate(int option, byte[] payload) throws IOException
	{
		out.write(new byte[] {(byte)IAC, (byte)SB, (byte)option});
		out.write(payload);
		send(IAC, SE);
	}

	private void negotiate() throws IOException
	{
		send(IAC, DO, TN3270E);
		int[] u;
		while ((u = next())[0] != WILL && u[0] != WONT || u[1] != TN3270E)
		{
		}
		tn3270e = u[0] == WILL;
		if (tn3270e)
		{
			// SEND DEVICE-TYPE; the client answers DEVICE-TYPE REQUEST <type> [CONNECT <lu>]
			subnegotiate(TN3270E, new byte[] {8, 2});
			u = subnegotiation(TN3270E);
			String request = ascii(u, 4, u.length);
			int connect = request.indexOf('\1');
			terminalType = connect < 0 ? request : request.substring(0, connect);
			String lu = connect < 0 ? "LU" + (1000 + socket.getPort() % 9000) : request.substring(connect + 1);
			subnegotiate(TN3270E, ("\2\4" + terminalType + "\1" + lu).getBytes(StandardCharsets.US_ASCII));
			// FUNCTIONS REQUEST <list> is answered FUNCTIONS IS <the same list>
			u = subnegotiation(TN3270E);
			byte[] functions = new byte[u.length - 2];
			functions[0] = 3;
			functions[1] = 4;
			for (int i = 4; i < u.length; i++) functions[i - 2] = (byte)u[i];
			subnegotiate(TN3270E, functions);
		}
		else
		{
			send(IAC, DO, TERMINAL_TYPE);
			subnegotiate(TERMINAL_TYPE, new byte[] {1});
			u = subnegotiation(TERMINAL_TYPE);
			terminalType = ascii(u, 3, u.length);
			send(IAC, DO, OPT_EOR, IAC, WILL, OPT_EOR, IAC, DO, BINARY, IAC, WILL, BINARY);
		}
		if (terminalType.startsWith("IBM-3278-3")) rows = 32;
	}

	private static String ascii(int[] u, int from, int to)
	{
		StringBuilder s = new StringBuilder();
		for (int i = from; i < to; i++) s.append((char)u[i]);
		return s.toString();
	}

	/**
	 * Sends a 3270 record; with TN3270E it carries the header of the data type, and response
	 * asks for a response. IAC bytes are doubled and IAC EOR ends it.
	 */
	private void sendRecord(int dataType, boolean response, byte[] data) throws IOException
	{
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		if (tn3270e)
		{
			sequence++;
			r.write(new byte[] {(byte)dataType, 0, (byte)(response ? 2 : 0), (byte)(sequence >> 8), (byte)sequence}, 0, 5);
		}
		for (byte b : data)
		{
			if (b == (byte)IAC) r.write(IAC);
			r.write(b);
		}
		r.write(IAC);
		r.write(EOR);
		out.write(r.toByteArray());
		out.flush();
	}

	/**
	 * The next inbound 3270 record without its TN3270E header, or {-command} for Attn and SysReq.
	 * Responses and records of other data types are passed over.
	 */
	private int[] inbound(int dataType) throws IOException
	{
		while (true)
		{
			int[] u = next();
			if (u[0] == BRK || u[0] == IP || u[0] == AO) return new int[] {-u[0]};
			if (u[0] != EOR) continue;
			if (!tn3270e) return Arrays.copyOfRange(u, 1, u.length);
			if (u.length > 5 && u[1] == dataType) return Arrays.copyOfRange(u, 6, u.length);
		}
	}

	/* ---------------------------------------------------------------- application */

	private void session() throws IOException
	{
		negotiate();
		if (sscp && tn3270e)
		{
			sendRecord(7, false, ebcdic("ENTER LOGON COMMAND:\u0085"));
			int[] line = inbound(7);
			notes.add("SSCP-LU DATA: " + (line.length == 1 && line[0] < 0 ? "" : text(line, 0, line.length)));
		}
		// Read Partition Query
		sendRecord(0, false, new byte[] {(byte)0xf3, 0, 5, 1, (byte)0xff, 2});
		int[] reply = inbound(0);
		notes.add(usableArea(reply));
		sendRecord(0, tn3270e, logonScreen());
		while (true)
		{
			int[] r = inbound(0);
			notes.clear();
			if (r.length == 1 && r[0] < 0)
			{
				String which = r[0] == -BRK ? "ATTN" : "SYSREQ";
				ByteArrayOutputStream s = new ByteArrayOutputStream();
				s.write(0xf1);
				s.write(0xc2);
				sba(s, rows - 3, 0);
				s.writeBytes(ebcdic(which + " RECEIVED"));
				sendRecord(0, false, s.toByteArray());
				continue;
			}
			if (r.length == 0) continue;
			int aid = r[0];
			if (aid == 0xf3)
			{
				sendRecord(0, false, unformatted("GOODBYE"));
				return;
			}
			if (aid == 0x6d)
			{
				sendRecord(0, false, unformatted("CLEAR RECEIVED. PRESS ENTER FOR THE LOGON SCREEN"));
				continue;
			}
			decode(r);
			sendRecord(0, false, logonScreen());
		}
	}

	/** Usable area from a Query Reply (AID 0x88): columns x rows. */
	private static String usableArea(int[] r)
	{
		if (r.length == 0 || r[0] != 0x88) return "NO QUERY REPLY";
		for (int i = 1; i + 10 < r.length; )
		{
			int length = (r[i] << 8) + r[i + 1];
			if (r[i + 2] == 0x81 && r[i + 3] == 0x81)
				return "USABLE AREA " + ((r[i + 6] << 8) + r[i + 7]) + " X " + ((r[i + 8] << 8) + r[i + 9]);
			if (length < 4) break;
			i += length;
		}
		return "NO USABLE AREA IN THE QUERY REPLY";
	}

	private static String aidName(int aid)
	{
		switch (aid)
		{
			case 0x7d: return "ENTER";
			case 0x6c: return "PA1";
			case 0x6e: return "PA2";
			case 0x6b: return "PA3";
			case 0x6d: return "CLEAR";
			case 0x88: return "QUERY REPLY";
			case 0x60: return "NO AID";
		}
		int[] pf = {0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0x7a, 0x7b, 0x7c,
			0xc1, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0x4a, 0x4b, 0x4c};
		for (int i = 0; i < pf.length; i++)
			if (pf[i] == aid) return "PF" + (i + 1);
		return "AID " + Integer.toHexString(aid);
	}

	/**
	 * Decodes an inbound record into notes: the AID's name, the cursor and each field sent with
	 * its row, column and text (of the password only its length).
	 */
	private void decode(int[] r)
	{
		notes.add("AID " + aidName(r[0]));
		if (r.length < 3) return;
		int cursor = address(r[1], r[2]);
		notes.add("CURSOR ROW " + (cursor / COLS + 1) + " COL " + (cursor % COLS + 1));
		int i = 3;
		while (i < r.length)
		{
			int at = 0;
			if (r[i] == 0x11 && i + 2 < r.length)
			{
				at = address(r[i + 1], r[i + 2]);
				i += 3;
			}
			int end = i;
			while (end < r.length && r[end] != 0x11) end++;
			String value = text(r, i, end);
			if (at == PASSWORD_AT) value = "(" + value.length() + " CHARACTERS)";
			notes.add("FIELD " + (at / COLS + 1) + "," + (at % COLS + 1) + ": " + value);
			i = end;
		}
	}

	private static String text(int[] r, int from, int to)
	{
		byte[] b = new byte[to - from];
		for (int i = from; i < to; i++) b[i - from] = (byte)r[i];
		return new String(b, EBCDIC);
	}

	/* ---------------------------------------------------------------- 3270 screens */

	static final int USERID_AT = 4 * COLS + 20, PASSWORD_AT = 5 * COLS + 20;

	static byte[] ebcdic(String s)
	{
		return s.getBytes(EBCDIC);
	}

	/** The 12-bit address code of six address bits. */
	static int code(int bits)
	{
		int low = bits & 0x0f;
		return (low >= 1 && low <= 9 && bits != 0x21) || bits == 0x30 ? 0xc0 + bits : 0x40 + bits;
	}

	static int address(int high, int low)
	{
		if ((high & 0xc0) == 0) return (high << 8) | low;
		return ((high & 0x3f) << 6) | (low & 0x3f);
	}

	static void sba(ByteArrayOutputStream s, int row, int col)
	{
		int a = row * COLS + col;
		s.write(0x11);
		s.write(code(a >> 6));
		s.write(code(a & 0x3f));
	}

	static void sf(ByteArrayOutputStream s, int attribute)
	{
		s.write(0x1d);
		s.write(code(attribute));
	}

	/** Start Field Extended: the field attribute, a colour and a highlighting. */
	static void sfe(ByteArrayOutputStream s, int attribute, int color, int highlight)
	{
		s.writeBytes(new byte[] {0x29, 3, (byte)0xc0, (byte)code(attribute), 0x42, (byte)color, 0x41, (byte)highlight});
	}

	/** Set Attribute. */
	static void sa(ByteArrayOutputStream s, int type, int value)
	{
		s.writeBytes(new byte[] {0x28, (byte)type, (byte)value});
	}

	private static void label(ByteArrayOutputStream s, int row, String text, int attribute, int width)
	{
		sba(s, row, 1);
		sf(s, PROT | HIGH);
		s.writeBytes(ebcdic(text));
		sba(s, row, 19);
		sf(s, attribute);
		sba(s, row, 20 + width);
		sf(s, PROT);
	}

	/**
	 * The logon screen: a protected title, USERID, a non-display PASSWORD and a numeric field, a
	 * coloured and highlighted line, the notes of the last exchange, the PF key line and a URL.
	 * Erase/Write, or Erase/Write Alternate on a 32-row model.
	 */
	private byte[] logonScreen()
	{
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		s.write(rows == 32 ? 0x7e : 0xf5);
		s.write(0xc3); // WCC: reset MDT, restore the keyboard
		sba(s, 0, 24);
		sfe(s, PROT | HIGH, 0xf5, 0xf0);
		s.writeBytes(ebcdic("STAND-IN TN3270 HOST " + terminalType));
		sba(s, 0, 70);
		sf(s, PROT);
		sba(s, 2, 1);
		sfe(s, PROT, 0xf6, 0xf4);
		s.writeBytes(ebcdic("PLEASE LOG ON"));
		sa(s, 0x42, 0xf2);
		s.writeBytes(ebcdic(" RED"));
		sa(s, 0x41, 0xf2);
		s.writeBytes(ebcdic(" REVERSE"));
		sa(s, 0, 0);
		label(s, 4, "USERID   ===>", 0, 8);
		label(s, 5, "PASSWORD ===>", HIDDEN, 8);
		label(s, 6, "NUMBER   ===>", NUM, 5);
		for (int i = 0; i < notes.size() && 8 + i < rows - 3; i++)
		{
			sba(s, 8 + i, 1);
			sfe(s, PROT, 0xf4, 0xf0);
			String note = notes.get(i);
			s.writeBytes(ebcdic(note.length() > 78 ? note.substring(0, 78) : note));
		}
		sba(s, rows - 2, 1);
		sf(s, PROT);
		s.writeBytes(ebcdic("F3=Exit  F5=Refresh"));
		sba(s, rows - 1, 1);
		sfe(s, PROT, 0xf1, 0xf4);
		s.writeBytes(ebcdic("www.example.com"));
		sf(s, PROT);
		sba(s, USERID_AT / COLS, USERID_AT % COLS);
		s.write(0x13); // insert cursor
		return s.toByteArray();
	}

	private static byte[] unformatted(String text)
	{
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		s.write(0xf5);
		s.write(0xc2);
		s.writeBytes(ebcdic(text));
		return s.toByteArray();
	}

	/* ---------------------------------------------------------------- line mode */

	private void lineMode() throws IOException
	{
		out.write("PLAIN TELNET HOST: EACH LINE IS ECHOED\r\n".getBytes(StandardCharsets.US_ASCII));
		out.flush();
		StringBuilder line = new StringBuilder();
		while (true)
		{
			int b = read();
			if (b == '\n' || b == '\r')
			{
				if (line.length() == 0) continue;
				out.write(("ECHO: " + line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				line.setLength(0);
			}
			else line.append((char)b);
		}
	}
}
