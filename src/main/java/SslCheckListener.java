/*
 * Runs each time the SSL box in the connect dialog is toggled, reading the box's selection and,
 * when the port field is not empty, parsing its text as an integer.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;

final class SslCheckListener implements ActionListener {

    private ConnectDialog dialog;

    SslCheckListener(ConnectDialog connectDialog) {
        this.dialog = connectDialog;
    }

    @Override
	public final void actionPerformed(ActionEvent e) {
        int port;
        AbstractButton abstractButton = (AbstractButton) e.getSource();
        boolean selected = abstractButton.getModel().isSelected();

        String portStr = dialog.portField.getText();
        if (portStr != null && portStr.length() > 0) {
            // Non-numeric text makes new Integer throw NumberFormatException, which propagates out
            // of the listener.
            port = new Integer(portStr).intValue();
        }
    }
}
