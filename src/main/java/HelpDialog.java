/*
 * Modal help window that loads a page from the given URL into a read-only editor pane and lets the
 * user follow links within it. HelpLinkListener swaps the pane's page when a link is activated,
 * HelpOkListener closes the dialog on OK or Enter, and HelpFocusListener disposes it when it loses
 * focus. If the page cannot be loaded the exception is swallowed and the dialog shows only the OK
 * button.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

//----------------------------------------------------------------------------------
public final class HelpDialog extends JDialog {

    // ----------------------------------------------------------------------
    // A dialog for displaying Help information.
    // ----------------------------------------------------------------------
    static boolean debug = false;
    private URL url;
    /**
     * Package-private so HelpLinkListener can replace its page; it stays null if loading the URL
     * threw.
     */
    JEditorPane editorPane;

    public HelpDialog(Frame owner, URL url) {
        super(owner, "Help", true);

        this.url = url;

        this.addWindowFocusListener(new HelpFocusListener(this));
        // Fixed 800 by 500 size, not packed; setResizable(false) below keeps it.
        this.setSize(800, 500);

        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());

        try {
            // The JEditorPane URL constructor loads the page at once, so a bad URL throws here and
            // the scroll pane and link listener are never added.
            editorPane = new JEditorPane(this.url);
            editorPane.setEditable(false);
            // we need to capture hRef clicks so that we can handle them!
            editorPane.addHyperlinkListener(new HelpLinkListener(this));
            JScrollPane scrollPane = new JScrollPane(editorPane);
            // Added without a constraint, so BorderLayout places it in the centre.
            contentPanel.add(scrollPane);
        } catch (Exception e) {
        }
        // ------------------------------------------------------------------
        // Buttons panel.
        // ------------------------------------------------------------------
        HelpOkListener helpOK = new HelpOkListener(this); // shared by the button and the Enter key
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
