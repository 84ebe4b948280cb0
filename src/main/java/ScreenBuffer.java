/**
 * Holds the terminal's character grid as ints: the low byte is the character and higher bits are
 * flags, 0x20000 for blinking, 0x4000000 for selection reverse video and 0x8000000 for a marked
 * URL or function-key label. Row and column indexes start at 1, and index 0 is left out of the
 * character loops. initialize must run first, because it stores the terminal and allocates a 43 by
 * 132 grid; rows and cols then pick the area in use inside it. Every method that changes a cell
 * sets dirty for that row, so a painter can redraw only the changed rows. getRow reads the
 * terminal's selection fields to overlay the selection.
 */
public final class ScreenBuffer
{
	private tn3270 terminal;
	public int rows = 24;
	public int cols = 80;
	/**
	 * Scratch row handed out by getRow while a selection is active, so each call overwrites what
	 * the previous call returned.
	 */
	private int[] lineBuffer = new int[200];

	public int[][] screen;   // dim index from 1 up

	private int[] statusLine;
	private int rowCount = 43;

	/**
	 * Sized from rowCount, so it has indexes 0 to 43, one per grid row.
	 */
	public boolean[] dirty = new boolean[rowCount + 1];

	public final boolean markAttributedRows()
	{
		boolean result = false;
		int match = 0;
		if (terminal.screen != null)
		{
			match = 0x20000; // blinking attribute
		}
		// Rows 1 to rows are scanned. The result is true if any row was marked dirty.
		for (int row = 1; row <= rows; row++)
		{
			for (int col = 1; col <= cols; col++)
			{
				// A row counts once: setting col to 999 ends the inner loop at the first blinking
				// cell.
				if ( (screen[row][col] & match) == match)
				{
					dirty[row] = true;
					result = true;
					col = 999;
				}
			}
		}
		return result;
	}
	public final void initialize(tn3270 terminal)
	{
		this.terminal = terminal;
		// The grid is always allocated at its largest size, 43 rows by 132 columns, whatever rows
		// and cols hold.
		screen = new int[rowCount + 1][132 + 1];
		for (int row = 1; row <= rowCount; row++)
		{
			for (int col = 1; col <= 132; col++)
			{
				screen[row][col] = 32;
			}
		}
		statusLine = new int[132+1];
		for (int col = 1; col <= 132; col++)
		{
			statusLine[col] = 32;
		}
		for (int row = 1; row <= rowCount; row++)
		{
			dirty[row] = true;
		}
	}
	/**
	 * No bounds check is made here: row must be 1 to 43 and col 1 to 132.
	 */
	public final void setCell(int ch, int row, int col)
	{
		screen[row][col] = ch;
		dirty[row] = true;
	}
	public final void scrollUp()
	{
		for (int row = 1; row < rows; row++)
		{
			System.arraycopy(screen[row + 1], 1, screen[row], 1, cols);
			dirty[row] = true;
		}
		// The bottom row is refilled from statusLine, which initialize sets to spaces.
		System.arraycopy(statusLine, 1, screen[rows], 1, cols);
		screen[rows][0] = 0;
		dirty[rows] = true;
	}
	public final int[] getRow(int row)
	{
		if (terminal.selecting)
		{
			int rowFrom = 0;
			int rowTo = 0;
			int colFrom = 0;
			int colTo = 0;
			if (terminal.selStartRow > terminal.selEndRow)
			{
				rowFrom = terminal.selEndRow;
				rowTo = terminal.selStartRow;
				// When the rows differ, the columns are taken as min and max, which gives a
				// rectangular block. For a start of (5,10) and an end of (3,4), rows 3 to 5 and
				// columns 4 to 10 are marked.
				colFrom = Math.min(terminal.selStartCol, terminal.selEndCol);
				colTo = Math.max(terminal.selStartCol, terminal.selEndCol);
			}
			else
			if (terminal.selStartRow < terminal.selEndRow)
			{
				rowFrom = terminal.selStartRow;
				rowTo = terminal.selEndRow;
				colFrom = Math.min(terminal.selStartCol, terminal.selEndCol);
				colTo = Math.max(terminal.selStartCol, terminal.selEndCol);
			}
			else
			{
				// On a single row the columns are put in order, so a selection dragged right to
				// left still covers the same cells.
				rowFrom = terminal.selStartRow;
				rowTo = rowFrom;
				if (terminal.selStartCol > terminal.selEndCol)
				{
					colFrom = terminal.selEndCol;
					colTo = terminal.selStartCol;
				}
				else
				{
					colFrom = terminal.selStartCol;
					colTo = terminal.selEndCol;
				}
			}
			// paint "reverse video" char
			for (int c = 0; c < 132 + 1; c++)
			{
				// The row is copied so the reverse-video bit never reaches the stored screen.
				lineBuffer[c] = screen[row][c];
			}
			if ( (row >= rowFrom && row <= rowTo))
			{
				for (int col = colFrom; col <= colTo; col++)
				{
					lineBuffer[col] |= 0x4000000;
				}
			}
			return lineBuffer;
		}
		return screen[row];
	}
	public final int getCell(int row, int col)
	{
		return screen[row][col];
	}
	public final void markUrls()
	{
		for (int row = 1; row <= rows; row++)
		{
			// Stopping at cols - 3 keeps col + 3 inside the row.
			for (int col = 1; col <= cols - 3; col++)
			{
				byte ch0 = (byte)(screen[row][col]);
				byte ch1 = (byte)(screen[row][col + 1]);
				byte ch2 = (byte)(screen[row][col + 2]);
				byte ch3 = (byte)(screen[row][col + 3]);
				if (ch0 == 'F')
				{
					if (ch1 >= '0' && ch1 <= '9')
					{
						// Matches labels such as F1=, which marks two cells, or F12=, which marks
						// three.
						if (ch2 == '=' || (ch3 == '=' && ch2 >= '0' && ch2 <= '9'))
						{
							if ( (screen[row][col] & 0x8000000) != 0x8000000)
							{
								screen[row][col] |= 0x8000000;
								dirty[row] = true;
							}
							if ( (screen[row][col + 1] & 0x8000000) != 0x8000000)
							{
								screen[row][col + 1] |= 0x8000000;
								dirty[row] = true;
							}
							if (ch2 <= cols)
							{
								if (ch2 >= '0' && ch2 <= '9')
								{
									if ( (screen[row][col + 2] & 0x8000000) != 0x8000000)
									{
										screen[row][col + 2] |= 0x8000000;
										dirty[row] = true;
									}
								}
							}
						}
					}
				}
				byte ch4 = 0;
				// The fifth character is read only when col + 4 is still a column; otherwise it
				// stays 0.
				if (col <= cols - 4)
				{
					ch4 = (byte)(screen[row][col + 4]);
				}
				byte[] tmp = new byte[5];
				tmp[0] = ch0;
				tmp[1] = ch1;
				tmp[2] = ch2;
				tmp[3] = ch3;
				tmp[4] = ch4;
				String str = new String(tmp, 0, 5);
				if (str.startsWith("https") || str.startsWith("http:") || str.startsWith("www."))
				{
					int c = 0;
					// Flags each cell from the URL start up to the next space, judged by the low
					// byte being 32.
					while (col + c < cols && (screen[row][col + c] & 0xff) != 32)
					{
						if ( (screen[row][col + c] & 0x8000000) != 0x8000000)
						{
							screen[row][col + c] |= 0x8000000;
						}
						c++;
					}
					dirty[row] = true;
				}
			}
		}
	}
}
