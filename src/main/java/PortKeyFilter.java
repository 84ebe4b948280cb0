import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class PortKeyFilter extends KeyAdapter {

    private ConnectDialog dialog;

    PortKeyFilter(ConnectDialog connectDialog) {
        this.dialog = connectDialog;
    }

    @Override
	public final void keyTyped(KeyEvent e) {
        // Only digits go into the port field; any other character is refused with a beep.
        // Control characters such as Backspace pass, their keys act through the field's bindings.
        char c = e.getKeyChar();
        if (!Character.isDigit(c) && !Character.isISOControl(c)) {
            dialog.getToolkit().beep();
            e.consume();
        }
    }
}
