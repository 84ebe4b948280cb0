/*
 * Keeps the terminal's focused flag in step with keyboard focus, setting it true on gain and false
 * on loss, and asks for a repaint after each change.
 */
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Handles focus changes of the terminal.
 */

final class FocusHandler implements FocusListener {

    private tn3270 terminal;

    FocusHandler(tn3270 terminal) {
        this.terminal = terminal;
    }

    @Override
    public final void focusGained(FocusEvent e) {
        if (tn3270.DEBUG) System.out.println("focusGained");
        terminal.focused = true;
        terminal.requestRepaint();
    }

    @Override
    public final void focusLost(FocusEvent e) {
        if (tn3270.DEBUG) System.out.println("focucLost");
        terminal.focused = false;
        terminal.requestRepaint();
    }
}
