/*
 * Disposes the MessageDialog given to its constructor once that window loses focus; gaining focus
 * does nothing but print a trace line when MessageDialog.debug is set.
 */
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

/**
 * Listener for focus events; disposes the dialog when it loses focus.
 */
final class FocusWindowListener implements WindowFocusListener
{
    
    private MessageDialog frame;
    
    FocusWindowListener(MessageDialog parentFrame)
    {
        this.frame = parentFrame;
    }
    
    @Override
    public final void windowGainedFocus(WindowEvent wevent)
    {
        if (MessageDialog.debug)
        {
            System.out.println("Focus got!");
        }
    }
    
    @Override
    public final void windowLostFocus(WindowEvent wevent)
    {
        if (MessageDialog.debug) System.out.println("Focus lost!");
        // Disposes directly, without the setVisible(false) call that CloseButtonListener makes
        // first.
        frame.dispose();
    }   
}
