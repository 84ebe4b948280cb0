/*
 * Disposes the keyboard layout dialog whenever it loses window focus, so clicking elsewhere closes
 * it; gaining focus does nothing beyond printing a message when debug is on.
 */
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

final class KeyboardLayoutFocusListener implements WindowFocusListener {

    private KeyboardLayoutDialog dialog;

    KeyboardLayoutFocusListener(KeyboardLayoutDialog keyboardLayoutDialog) {
        this.dialog = keyboardLayoutDialog;
    }

    @Override
	public final void windowGainedFocus(WindowEvent e) {
        if (dialog.debug)
        	System.out.println("help Focus got!");
    }

    @Override
	public final void windowLostFocus(WindowEvent e) {
        if (dialog.debug)
        	System.out.println("help Focus lost!");
        dialog.dispose();
    }
}
