/*
 * Blocks typing into the LU name field, with a beep, while the TN3270E box is unchecked; consuming
 * the key event stops the character from being inserted.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class LuNameKeyFilter extends KeyAdapter {

    private ConnectDialog dialog;

    LuNameKeyFilter(ConnectDialog connectDialog) {
        this.dialog = connectDialog;
    }

    @Override
	public final void keyTyped(KeyEvent e) {
        if (dialog.tn3270eCheckBox.isSelected() == false) {
            dialog.getToolkit().beep();
            e.consume();
        }
    }
}
