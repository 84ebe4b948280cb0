/*
 * Follows links inside the help dialog's editor pane: on activation it loads the link's URL into
 * the same pane, and on failure replaces the content with a plain-text error message.
 */
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

final class HelpLinkListener implements HyperlinkListener {

    private HelpDialog dialog;

    HelpLinkListener(HelpDialog helpDialog) {
        this.dialog = helpDialog;
    }

    @Override
	public final void hyperlinkUpdate(HyperlinkEvent e) {
        if (dialog.debug)
        	System.out.println("hyp 1");
        // Hover enter and exit events also arrive here and are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            if (dialog.debug)
            	System.out.println("hyp 2");
            try {
                dialog.editorPane.setPage(e.getURL());
            } catch (Exception ee) {
                // Switching to plain text before setText makes the message show literally instead
                // of being parsed as HTML.
                dialog.editorPane.setContentType("text/plain");
                dialog.editorPane.setText("Sorry, the requested document was not found\n"
                        + "or cannot be displayed.\n\nError:" + ee);

            }
        }
    }
}
