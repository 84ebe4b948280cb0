/*
 * Copies the connect dialog's widget values into its plain result fields, then sets ok and closes
 * the dialog; it runs for both the Connect button and the Enter key.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConnectButtonListener implements ActionListener {

    private ConnectDialog dialog;

    ConnectButtonListener(ConnectDialog connectDialog) {
        this.dialog = connectDialog;
    }

    @Override
	public final void actionPerformed(ActionEvent e) {
        dialog.host = dialog.ipField.getText();
        // the TN3270 options are absent when the dialog was built without them
        if (dialog.luNameField != null)
            dialog.luName = dialog.luNameField.getText();

        // get the codepage from the combo box
        if (dialog.codepageCombo != null) {
        // The combo index maps to a codepage number in the same order as codepageNames in
        // ConnectDialog, e.g. index 2 gives 273; an index outside 0 to 8 leaves the constructor's
        // codepage unchanged.
        switch (dialog.codepageCombo.getSelectedIndex()) {
        case 0: dialog.codepage = 37; break;   
        case 1: dialog.codepage = 280; break;
        case 2: dialog.codepage = 273; break;
        case 3: dialog.codepage = 284; break;
        case 4: dialog.codepage = 297; break;
        case 5: dialog.codepage = 285; break;
        case 6: dialog.codepage = 278; break;
        case 7: dialog.codepage = 277; break;
        case 8: dialog.codepage = 274; break;
        }
        }

        if (dialog.debug)
        	System.out.println("TEST "+ dialog.portField.getText());
        String portStr = dialog.portField.getText();
        // An empty port field falls back to port 23.
        if (portStr != null && portStr.length() > 0) {
            dialog.port = portStr;
        } else {
            dialog.port = "23";
        }
        dialog.ssl = dialog.sslCheckBox.isSelected();
        if (dialog.tn3270eCheckBox != null)
            dialog.tn3270e = dialog.tn3270eCheckBox.isSelected();
        // use32x80 becomes true whenever 24x80 is not selected; without the radio buttons it keeps
        // its constructor value.
        if (dialog.radio24x80 != null) {
        if (dialog.radio24x80.isSelected())
            dialog.use32x80 = false;
        else
            dialog.use32x80 = true;
        }
        if (dialog.debug)
        	System.out.println("ok (" + dialog.port + ") " + dialog.host + " use_32x80 " + dialog.use32x80);
        // Set before hiding, so the caller, whose modal setVisible(true) returns once the dialog
        // is hidden, reads true from isOk.
        dialog.ok = true;
        dialog.setVisible(false);
        dialog.dispose();
    }
}
