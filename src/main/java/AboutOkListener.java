/*
 * Closes the AboutDialog it was given when its OK action fires.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AboutOkListener implements ActionListener {

    private AboutDialog dialog;

    AboutOkListener(AboutDialog aboutDialog) {
        this.dialog = aboutDialog;
    }

    @Override
	public final void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
        // Disposing after hiding releases the dialog's native window resources.
        dialog.dispose();
    }
}
