/*
 * Hides and then disposes the MessageDialog passed to its constructor whenever an action event
 * arrives, printing a trace line first only while MessageDialog.debug is set.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the Close button in the MessageDialog.
 */
final class CloseButtonListener implements ActionListener
{
    
    private MessageDialog frame;
    
    CloseButtonListener(MessageDialog parentFrame)
    {
        this.frame = parentFrame;
    }
    
    @Override
    public final void actionPerformed(ActionEvent _event)
    {
        if (MessageDialog.debug)
        {
            System.out.println("ok");
        }
        frame.setVisible(false);
        frame.dispose();
    }
}
