/*
 * Closes the help dialog on OK or Enter by hiding and then disposing it; prints a line only when
 * debug is on.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HelpOkListener implements ActionListener {

    private HelpDialog dialog;

    HelpOkListener(HelpDialog helpDialog) {
        this.dialog = helpDialog;
    }

    @Override
	public final void actionPerformed(ActionEvent e) {
        if (dialog.debug)
        	System.out.println("ok");
        dialog.setVisible(false);
        dialog.dispose();
    }
}
