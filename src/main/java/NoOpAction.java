/*
 * A Swing action that ignores its constructor arguments and does nothing when performed, so a key
 * bound to it has no effect.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that does nothing.
 */
final class NoOpAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    NoOpAction(tn3270 terminal, int number) {

    }

    @Override
    public final void actionPerformed(ActionEvent e) {
    }
}
