/*
 * Closes the keyboard layout dialog on OK or Enter by hiding and then disposing it; prints a line
 * only when debug is on.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class KeyboardLayoutOkListener implements ActionListener {

    private KeyboardLayoutDialog dialog;

    KeyboardLayoutOkListener(KeyboardLayoutDialog keyboardLayoutDialog) {
        this.dialog = keyboardLayoutDialog;
    }

    @Override
	public final void actionPerformed(ActionEvent e) {
        if (dialog.debug)
        	System.out.println("ok");
        dialog.setVisible(false);
        dialog.dispose();
    }
}
