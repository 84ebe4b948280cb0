/*
 * Prints the terminal's current screen as one page of fixed-grid text, one character per cell,
 * with underlined cells shown as a line.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

public final class TerminalPrinter implements Printable
{
	private tn3270 terminal;

	public TerminalPrinter(tn3270 p)
	{
		terminal = p;
	}
	@Override
	public final int print(Graphics g, PageFormat pf, int pageIndex)
	{
		// Everything fits on page 0, so any later page index is reported as missing.
		if (pageIndex > 0)
		{
			return Printable.NO_SUCH_PAGE;
		}
		Graphics2D g2d = (Graphics2D)g;
		g2d.translate(pf.getImageableX(), pf.getImageableY());
		g.setColor(Color.black);
		g.setFont(terminal.printFont);
		char[] line = new char[terminal.buffer.cols + 1];
		for (int row = 1; row <= terminal.buffer.rows; row++)
		{
			int cols = terminal.buffer.cols;
			// getRow may include the selection's reverse-video bit; only the low byte and the
			// underline bit are used here.
			int[] rowContent = terminal.buffer.getRow(row);
			for (int col = 1; col <= cols; col++)
			{
				line[col] = (char)(rowContent[col] & 0xff);
			}
			for (int col = 1; col <= cols; col++)
			{
				int charBits = rowContent[col] & (~0xFF);
				// underscore attribute
				if ( (charBits & 0x80000) == 0x80000)
				{
					// The underline is drawn on the text baseline, row * printLineHeight, across
					// the cell's width.
					g.drawLine((col - 1) * terminal.printCharWidth, row * terminal.printLineHeight, col * terminal.printCharWidth - 1, row * terminal.printLineHeight);
				}
				g.drawChars(line, col, 1, (col - 1) * terminal.printCharWidth, row * terminal.printLineHeight);
			}
		}
		return Printable.PAGE_EXISTS;
	}
}
