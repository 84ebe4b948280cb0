/*
 * Hides and disposes the connect dialog without setting its ok flag, so isOk stays false; shared
 * by Cancel and Escape.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelButtonListener implements ActionListener {

    private ConnectDialog dialog;

    CancelButtonListener(ConnectDialog connectDialog) {
        this.dialog = connectDialog;
    }

    @Override
	public final void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
        dialog.dispose();
    }
}
