/*
 * Modal box that uses the message as its window title and shows the details text with an OK button
 * beneath it. CloseButtonListener closes it on OK or Enter, and FocusWindowListener is attached
 * for focus changes.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public final class MessageDialog extends JDialog {

    static boolean debug = false;

    public MessageDialog(Frame owner, String message, String details) {
        // The message becomes the window title, not body text.
        super(owner, message, true);
        addWindowFocusListener(new FocusWindowListener(this));
        // Layout
        JPanel panel_stack = new JPanel(new PanelFlowLayout());
        // A plain-text JLabel draws on one line, so these labels act as horizontal spacers around
        // the details rather than blank lines.
        panel_stack.add(new JLabel(" \n\n"));
        panel_stack.add(new JLabel(details));
        panel_stack.add(new JLabel(" \n\n"));


        JPanel panel_center = new JPanel(new PanelFlowLayout());
        panel_center.setBorder(new EmptyBorder(20, 60, 20, 60));
        panel_center.add(panel_stack);

        CloseButtonListener close = new CloseButtonListener(this);
        JButton ok = new JButton("OK");
        ok.addActionListener(close);
        // Enter is bound both as the default button and as a root pane action, each using the same
        // listener.
        this.getRootPane().setDefaultButton(ok);
        getRootPane().registerKeyboardAction(close,
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        panel_center.add(ok);

        // ------------------------------------------------------------------

        Container contentPane = getContentPane();
        contentPane.add(panel_center, BorderLayout.CENTER);
        // pack sizes the dialog to the padded panel before it is centred on the owner.
        pack();
        setResizable(false);
        this.setLocationRelativeTo(owner);
    }
}
