/*
 * Stacks a container's children vertically at their preferred sizes, separated by a fixed gap, and
 * reports the same size as both preferred and minimum. The constructor's add and remove callbacks
 * keep no state, so every layout reads the children afresh.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the components of a dialog panel out one under another at their preferred size, each
 * centred across the panel's width.
 */
final class PanelFlowLayout implements LayoutManager {

    /**
     * The gap is added after every component, including the last, so the preferred height ends
     * with one gap.
     */
    private static final int GAP = 4;

    @Override
    public final void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public final void removeLayoutComponent(Component comp) {
    }

    @Override
    public final Dimension preferredLayoutSize(Container parent) {
        Insets insets = parent.getInsets();
        int width = 0;
        int height = 0;
        for (Component c : parent.getComponents()) {
            Dimension d = c.getPreferredSize();
            width = Math.max(width, d.width);
            // Two children 20 pixels high give 20 + 4 + 20 + 4 = 48, and the insets are added
            // after the loop.
            height += d.height + GAP;
        }
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    @Override
    public final Dimension minimumLayoutSize(Container parent) {
        // The container asks for no less than the full stacked size.
        return preferredLayoutSize(parent);
    }

    @Override
    public final void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        int inner = parent.getWidth() - insets.left - insets.right;
        int y = insets.top;
        for (Component c : parent.getComponents()) {
            Dimension d = c.getPreferredSize();
            // A 100-pixel child in 300 inner pixels starts (300 - 100) / 2 = 100 pixels after the
            // left inset. A child wider than the inner width gets a negative offset and overhangs
            // both sides.
            c.setBounds(insets.left + (inner - d.width) / 2, y, d.width, d.height);
            y += d.height + GAP;
        }
    }
}
