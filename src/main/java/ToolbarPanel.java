/*
 * Builds a horizontal bar. The first component fills the center, and each label is wrapped in a
 * bevelled panel and placed to the east. Each label's panel is nested inside the previous one, so
 * the labels read left to right in list order. The labels are recorded by position so
 * getToolbarComponent can return them.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public final class ToolbarPanel extends JPanel
{
	/**
	 * Keys are the labels' positions, autoboxed to Integer.
	 */
	private Map components = new HashMap();
	private Font labelFont = new Font("Arial", Font.PLAIN, 12);

	private int col1Width = 10;
	private int col2Width = 10;
	private int col3Width = 10;
	private int col4Width = 10;
	private int col5Width = 10;
	private int col6Width = 10;

	public ToolbarPanel()
	{
		super();
	}
	public ToolbarPanel(JComponent firstComp, List labels, int c1, int c2, int c3, int c4, int c5, int c6)
	{
		// column widths are fixed; the width arguments are not used
		super();
		col1Width = 80;
		col2Width = 40;
		col3Width = 80;
		col4Width = 80;
		col5Width = 80;
		col6Width = 40;
		layoutComponents(firstComp, labels);
	}
	private void layoutComponents(JComponent firstComp, List labels)
	{
		this.setLayout(new BorderLayout());
		firstComp.setFont(labelFont);
		// The main component is left-aligned in its wrapper, while the labels are centred.
		this.add(wrapComponent(firstComp, false), BorderLayout.CENTER);
		if (labels != null && labels.size() > 0)
		{
			JPanel parent = this;
			int compIndex = 0;
			int colIndex = 1;
			for (Iterator i = labels.iterator(); i.hasNext();)
			{
				JComponent c = (JComponent)i.next();
				c.setFont(labelFont);
				components.put(compIndex++, c);
				JPanel child = new JPanel(new BorderLayout());
				JPanel l = wrapComponent(c, true);
				// Only the first six labels get a fixed width; later ones keep their wrapper's
				// preferred size. The height of 0 does not matter, because BorderLayout's EAST
				// slot uses only the preferred width.
				switch (colIndex++)
				{
					case 1:
					{
						l.setPreferredSize(new Dimension(col1Width, 0));
						break;
					}
					case 2:
					{
						l.setPreferredSize(new Dimension(col2Width, 0));
						break;
					}
					case 3:
					{
						l.setPreferredSize(new Dimension(col3Width, 0));
						break;
					}
					case 4:
					{
						l.setPreferredSize(new Dimension(col4Width, 0));
						break;
					}
					case 5:
					{
						l.setPreferredSize(new Dimension(col5Width, 0));
						break;
					}
					case 6:
					{
						l.setPreferredSize(new Dimension(col6Width, 0));
						break;
					}
				}
				child.add(l, BorderLayout.CENTER);
				parent.add(child, BorderLayout.EAST);
				// Moving parent down to child is what orders the labels: for labels A, B and C, A
				// sits left of B and B left of C, all on the right side of the bar.
				parent = child;
			}
		}
	}
	public final JComponent getToolbarComponent(int index)
	{
		// A negative index passes this check, and the map then returns null because no such key
		// exists.
		if (index < components.size())
		{
			return (JComponent)components.get(index);
		}
		return null;
	}
	private static JPanel wrapComponent(JComponent comp, boolean centre)
	{
		JPanel panel;
		if (centre)
		{
			panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		}
		else
		{
			panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		}
		panel.setBorder(BorderFactory.createLoweredSoftBevelBorder());
		panel.add(comp);
		return panel;
	}
}
