/*
 * Disposes the help dialog as soon as it loses window focus, so clicking away closes it; gaining
 * focus only logs when debug is on.
 */
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

final class HelpFocusListener implements WindowFocusListener {

    private HelpDialog dialog;

    HelpFocusListener(HelpDialog helpDialog) {
        this.dialog = helpDialog;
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
