import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The 3270 data stream rules of ScreenBuffer2: orders, field editing, read buffers, code pages. */
public class DataStreamTest
{
	static final Charset EBCDIC = Charset.forName("IBM037");
	static Harness h;
	ScreenBuffer2 screen;

	@BeforeClass
	public static void start() throws Exception
	{
		h = new Harness("host=127.0.0.1");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		h.close();
	}

	@Before
	public void attach()
	{
		h.terminal.wide32x80 = false;
		h.terminal.numericMode = true;
		screen = h.terminal.screen;
		screen.attach(h.terminal, h.terminal.buffer);
		screen.loadCodePage(ScreenBuffer2.codePage37);
	}

	/** Command bytes: ints are bytes, strings are EBCDIC text. */
	static String stream(Object... parts)
	{
		StringBuilder s = new StringBuilder();
		for (Object p : parts)
		{
			if (p instanceof String)
				for (byte b : ((String)p).getBytes(EBCDIC)) s.append((char)(b & 0xff));
			else s.append((char)(int)(Integer)p);
		}
		return s.toString();
	}

	/** Set Buffer Address to a 0-based row and column, 12-bit coded. */
	static Object[] sba(int row, int col)
	{
		int a = row * 80 + col;
		return new Object[] {0x11, Tn3270Host.code(a >> 6), Tn3270Host.code(a & 0x3f)};
	}

	static Object[] join(Object... parts)
	{
		java.util.List<Object> all = new java.util.ArrayList<>();
		for (Object p : parts)
		{
			if (p instanceof Object[]) all.addAll(java.util.Arrays.asList((Object[])p));
			else all.add(p);
		}
		return all.toArray();
	}

	private boolean write(Object... parts)
	{
		return screen.processInput(stream(join(parts)));
	}

	private int[] output()
	{
		byte[] b = screen.readOutput();
		int[] r = new int[b.length];
		for (int i = 0; i < b.length; i++) r[i] = b[i] & 0xff;
		return r;
	}

	private void type(String text)
	{
		for (char c : text.toCharArray()) screen.typeChar(c);
	}

	private int cell(int row, int col)
	{
		return h.terminal.buffer.getCell(row, col);
	}

	@Test
	public void writeOrdersPlaceFieldsTextColourAndCursor()
	{
		write(0xf5, 0xc3, sba(0, 0), 0x1d, 0x60, "TITLE",
			sba(1, 10), 0x29, 2, 0xc0, 0x40, 0x42, 0xf2, 0x13, // SFE unprotected red, IC
			sba(2, 0), 0x3c, Tn3270Host.code(170 >> 6), Tn3270Host.code(170 & 0x3f), "X", // RA to 2,10
			sba(3, 0), "AB", 0x08, 0x85, 0x28, 0x42, 0xf6, "Y"); // GE '|', SA yellow
		assertEquals(" TITLE", h.row(1).substring(0, 6));
		assertEquals("XXXXXXXXXX ", h.row(3).substring(0, 11));
		assertEquals("AB|Y", h.row(4).substring(0, 4));
		assertEquals(0x600000, cell(4, 4) & 0x700000);
		assertEquals(0x200000, cell(4, 1) & 0x700000);
		assertEquals(2, screen.getRow());
		assertEquals(12, screen.getColumn());
	}

	@Test
	public void eraseUnprotectedProgramTabAndModifyField()
	{
		write(0xf5, 0xc3, sba(0, 0), 0x1d, 0x60, "P", 0x1d, 0x40, "ABCDEFGH", 0x1d, 0x60, "Q", 0x1d, 0x40);
		write(0xf1, 0xc3, sba(0, 5), 0x12, Tn3270Host.code(0), Tn3270Host.code(8)); // EUA 0,5 up to 0,8
		assertEquals(" P AB   FGH Q ", h.row(1).substring(0, 14));
		// PT from a protected field moves to the start of the next unprotected one
		write(0xf1, 0xc3, sba(0, 0), 0x05, "Z");
		assertEquals('Z', h.row(1).charAt(3));
		// MF makes the second field protected: typing there is refused
		write(0xf1, 0xc3, sba(0, 2), 0x2c, 1, 0xc0, 0x60);
		screen.setCursorRowCol(1, 5);
		type("k");
		assertEquals('B', h.row(1).charAt(4));
	}

	@Test
	public void typingGoesIntoUnprotectedFieldsOnly()
	{
		// 0,0 protected label; 0,6 five-cell input; 0,12 autoskip (protected numeric); 0,15 numeric input
		write(0xf5, 0xc3, sba(0, 0), 0x1d, 0x60, "NAME:", 0x1d, 0x40, 0x13, sba(0, 12), 0x1d, 0xf0, "--",
			0x1d, 0x50, sba(0, 19), 0x1d, 0x4c, sba(0, 25), 0x1d, 0x60);
		type("abcde");
		// the field is full: auto-skip passes the protected numeric field to the numeric input
		assertEquals("abcde", h.row(1).substring(7, 12));
		assertEquals(17, screen.getColumn());
		type("x");
		assertEquals(' ', h.row(1).charAt(16));
		h.terminal.numericMode = false;
		type("y");
		assertEquals('y', h.row(1).charAt(16));
		// protected label refuses input
		screen.setCursorRowCol(1, 2);
		type("Z");
		assertEquals("NAME:", h.row(1).substring(1, 6));
		// insert mode shifts the rest of the field right; backspace deletes
		screen.setCursorRowCol(1, 8);
		screen.selectKey(5);
		assertEquals("bcde ", h.row(1).substring(7, 12));
		screen.selectKey(2);
		type("Q");
		screen.selectKey(2);
		assertEquals("Qbcde", h.row(1).substring(7, 12));
		// a non-display field shows '*' for what is typed
		screen.setCursorRowCol(1, 21);
		type("pw");
		assertEquals("** ", h.row(1).substring(20, 23));
		// back-tab on a screen with a single input field goes to the field's first position
		write(0xf5, 0xc3, sba(0, 0), 0x1d, 0x60, "ID", 0x1d, 0x40, sba(0, 20), 0x1d, 0x60);
		screen.setCursorRowCol(1, 10);
		screen.selectKey(4);
		type("q");
		assertEquals('q', h.row(1).charAt(4));
	}

	@Test
	public void readBuffersCarryAidCursorAndFields()
	{
		write(0xf5, 0xc3, sba(0, 0), 0x1d, 0x60, "ID", 0x1d, 0x40, 0x13, sba(0, 9), 0x1d, 0x60);
		type("ab");
		// Enter: AID, cursor, SBA to the modified field and its text
		screen.selectKey(46);
		assertArrayEquals(new int[] {0x7d, 0x40, 0xc6, 0x11, 0x40, 0xc4, 0x81, 0x82}, output());
		// PA1: a short read, the AID alone
		screen.selectKey(13);
		screen.selectKey(48);
		assertArrayEquals(new int[] {0x6c}, output());
		// Read Modified from the host
		assertTrue(write(0xf6));
		assertArrayEquals(new int[] {0x60, 0x40, 0xc6, 0x11, 0x40, 0xc4, 0x81, 0x82}, output());
		// Read Modified All
		assertTrue(write(0x6e));
		assertArrayEquals(new int[] {0x60, 0x40, 0xc6, 0x11, 0x40, 0xc4, 0x81, 0x82}, output());
		// Read Buffer: the whole buffer with its field attributes
		assertTrue(write(0xf2));
		int[] all = output();
		assertEquals(0x6c, all[0]);
		assertEquals(3 + 80 * 24 + 3, all.length);
		assertArrayEquals(new int[] {0x1d, 0x60, 0xc9, 0xc4, 0x1d, 0x41, 0x81, 0x82},
			java.util.Arrays.copyOfRange(all, 3, 11));
		// a Write that resets the MDTs leaves nothing to read
		write(0xf1, 0xc3);
		assertTrue(write(0xf6));
		assertArrayEquals(new int[] {0x60, 0x40, 0xc6}, output());
		// erasing a field that the host filled marks it modified, so Enter sends it empty
		write(0xf5, 0xc3, sba(0, 0), 0x1d, 0x60, "ID", 0x1d, 0x40, "AB", sba(0, 9), 0x1d, 0x60);
		screen.setCursorRowCol(1, 5);
		screen.selectKey(12);
		screen.selectKey(46);
		assertArrayEquals(new int[] {0x7d, 0x40, 0xc4, 0x11, 0x40, 0xc4}, output());
	}

	@Test
	public void anUnformattedScreenSendsItsTypedCharacters()
	{
		write(0xf5, 0xc2, "HELLO");
		type("hi");
		screen.selectKey(46);
		assertArrayEquals(new int[] {0x7d, 0x40, 0xc7, 0x88, 0x89}, output());
	}

	@Test
	public void queryReplyReportsTheUsableAreaOfTheModel()
	{
		int[] query = {0xf3, 0, 5, 1, 0xff, 2};
		Object[] q = {query[0], query[1], query[2], query[3], query[4], query[5]};
		assertTrue(write(q));
		int[] reply = output();
		assertEquals(0x88, reply[0]);
		assertEquals("USABLE AREA 80 X 24", usableArea(reply));
		h.terminal.wide32x80 = true;
		screen.attach(h.terminal, h.terminal.buffer);
		assertTrue(write(q));
		assertEquals("USABLE AREA 80 X 32", usableArea(output()));
	}

	private static String usableArea(int[] r)
	{
		for (int i = 1; i + 10 < r.length; i += (r[i] << 8) + r[i + 1])
			if (r[i + 2] == 0x81 && r[i + 3] == 0x81)
				return "USABLE AREA " + ((r[i + 6] << 8) + r[i + 7]) + " X " + ((r[i + 8] << 8) + r[i + 9]);
		return "none";
	}

	@Test
	public void codePagesDecodeAsTheJdkCharsetsDo()
	{
		String[][] tables = {ScreenBuffer2.codePage37, ScreenBuffer2.codePage273, ScreenBuffer2.codePage274,
			ScreenBuffer2.codePage277, ScreenBuffer2.codePage278, ScreenBuffer2.codePage280,
			ScreenBuffer2.codePage284, ScreenBuffer2.codePage285, ScreenBuffer2.codePage297};
		String[] names = {"IBM037", "IBM273", null, "IBM277", "IBM278", "IBM280", "IBM284", "IBM285", "IBM297"};
		for (int t = 0; t < tables.length; t++)
		{
			screen.loadCodePage(tables[t]);
			assertEquals('A', screen.toAscii(0xc1));
			assertEquals(' ', screen.toAscii(0x40));
			if (names[t] == null) continue;
			Charset cs = Charset.forName(names[t]);
			int checked = 0;
			for (int code = 0x41; code <= 0xfe; code++)
			{
				char c = new String(new byte[] {(byte)code}, cs).charAt(0);
				// glibc's tables (the source) differ: IBM278 has 0x71 and 0xe0 the other way round,
				// IBM285 has an overline, not in Latin-1, at 0xa1
				if (c > 0xff || names[t].equals("IBM278") && (code == 0x71 || code == 0xe0)
					|| names[t].equals("IBM285") && code == 0xa1) continue;
				assertEquals(names[t] + " " + Integer.toHexString(code), c, screen.toAscii(code));
				checked++;
			}
			assertTrue(checked > 180);
		}
		screen.loadCodePage(ScreenBuffer2.codePage273);
		write(0xf5, 0xc3, 0x1d, 0x40, 0x13);
		type("\u00c4");
		assertEquals('\u00c4', h.row(1).charAt(1));
	}
}
