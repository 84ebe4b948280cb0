/*
 * Modal window that shows caller-supplied HTML text about the keyboard layout in a read-only,
 * scrollable editor pane with an OK button below it. It follows the same pattern as HelpDialog but
 * takes text rather than a URL and has no link handling. KeyboardLayoutOkListener closes it on OK
 * or Enter, and KeyboardLayoutFocusListener disposes it when focus leaves.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

//----------------------------------------------------------------------------------
public final class KeyboardLayoutDialog extends JDialog {

    // ----------------------------------------------------------------------
    // A dialog for displaying keyboard-layout information.
    // ----------------------------------------------------------------------
    static boolean debug = false;
    private String helpText;
    private JEditorPane editorPane;

    public KeyboardLayoutDialog(Frame owner, String text) {
        super(owner, "Keyboard layout", true);

        this.helpText = text;

        this.addWindowFocusListener(new KeyboardLayoutFocusListener(this));
        // Fixed 400 by 500 size, not packed; setResizable(false) below keeps it.
        this.setSize(400, 500);

        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel contentPanel = new JPanel(new PanelFlowLayout());
        // setLayout replaces the flow layout just given, so the panel uses BorderLayout.
        contentPanel.setLayout(new BorderLayout());

        // These adds have no constraint, so each goes to the BorderLayout centre, and BorderLayout
        // lays out only the last component placed there, which is the scroll pane once it has been
        // created.
        contentPanel.add(new JLabel("Help test"));
        contentPanel.add(new JLabel(""));

        try {
            // The text is parsed as HTML; if creation throws, the panel keeps only the labels and
            // the dialog still shows its OK button.
            editorPane = new JEditorPane("text/html", this.helpText);
            editorPane.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(editorPane);
            contentPanel.add(scrollPane);
        } catch (Exception e) {
        }
        // ------------------------------------------------------------------
        // Buttons panel.
        // ------------------------------------------------------------------
        KeyboardLayoutOkListener helpOK = new KeyboardLayoutOkListener(this); // shared by the button and the Enter key
        JButton okButton = new JButton("OK");
        okButton.addActionListener(helpOK);
        // we only need events from one button, use them for keyboard events
        // to return (if return is pressed)
        getRootPane().registerKeyboardAction(helpOK,
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // ------------------------------------------------------------------

        Container contentPane = getContentPane();
        contentPane.add(contentPanel, BorderLayout.CENTER);
        contentPane.add(okButton, BorderLayout.PAGE_END);

        setResizable(false);
        this.setLocationRelativeTo(owner);
    }
}
