import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A modal chooser of an installed font family and a style, preset to the current ones.
 */
final class FontDialog {

    private static final String[] STYLE_NAMES = {"Plain", "Bold", "Italic", "Bold Italic"};

    private String fontName;
    private int style;
    private JComboBox<String> familyCombo;
    private JComboBox<String> styleCombo;

    FontDialog(String fontName, String fontStyle) {
        familyCombo = new JComboBox<String>(
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        familyCombo.setSelectedItem(fontName);
        // A family that is not installed stays the choice until another is picked.
        if (!fontName.equals(familyCombo.getSelectedItem())) {
            familyCombo.insertItemAt(fontName, 0);
            familyCombo.setSelectedIndex(0);
        }
        styleCombo = new JComboBox<String>(STYLE_NAMES);
        styleCombo.setSelectedItem(fontStyle);
        apply();
    }

    /**
     * Shows the chooser and waits for it to close.
     * @return 0 on OK, another value on Cancel.
     */
    final int showDialog(Frame owner) {
        JPanel panel = new JPanel(new PanelFlowLayout());
        panel.add(new JLabel("Font:"));
        panel.add(familyCombo);
        panel.add(new JLabel("Style:"));
        panel.add(styleCombo);
        int result = JOptionPane.showConfirmDialog(owner, panel, "Font",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION) apply();
        return result;
    }

    /**
     * Takes the chosen family and style.
     */
    final void apply() {
        fontName = (String)familyCombo.getSelectedItem();
        // The style list is in the order of the Font constants: PLAIN 0, BOLD 1, ITALIC 2, both 3.
        style = styleCombo.getSelectedIndex();
    }

    final String getFontName() {
        return fontName;
    }

    final int getStyle() {
        return style;
    }
}
