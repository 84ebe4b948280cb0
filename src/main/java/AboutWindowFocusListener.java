/*
 * Closes the AboutDialog it was given as soon as that dialog loses the keyboard focus; gaining the
 * focus does nothing.
 */
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

final class AboutWindowFocusListener implements WindowFocusListener {

    private AboutDialog dialog;

    AboutWindowFocusListener(AboutDialog aboutDialog) {
        this.dialog = aboutDialog;
    }

    @Override
	public final void windowGainedFocus(WindowEvent e) {
    }

    @Override
	public final void windowLostFocus(WindowEvent e) {
        dialog.dispose();
    }
}
