/*
 * Closes the connect dialog as soon as it loses the focus. When the dialog's debug flag is set,
 * each focus gain and loss is also printed to standard output.
 */
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

final class ConnectFocusListener implements WindowFocusListener {

    private ConnectDialog dialog;

    ConnectFocusListener(ConnectDialog connectDialog) {
        this.dialog = connectDialog;
    }

    @Override
	public final void windowGainedFocus(WindowEvent e) {
        if (dialog.debug)
        	System.out.println("connect Focus got!");
    }

    /**
     * Any focus loss disposes the dialog, which then counts as cancelled.
     */
    @Override
	public final void windowLostFocus(WindowEvent e) {
        if (dialog.debug)
        	System.out.println("connect Focus lost!");
        dialog.dispose();
    }
}
