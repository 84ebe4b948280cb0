/*
 * Opens links activated in the about dialog through the desktop's mail client or web browser. If
 * that fails, it shows a warning dialog owned by the about dialog's owner.
 */
import java.awt.Desktop;
import java.awt.Frame;
import java.net.URI;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

final class AboutHyperlinkListener implements HyperlinkListener {

    private AboutDialog dialog;

    AboutHyperlinkListener(AboutDialog aboutDialog) {
        this.dialog = aboutDialog;
    }

    /**
     * A click opens a mailto: link in the mail client and any other link in the web browser.
     */
    @Override
	public final void hyperlinkUpdate(HyperlinkEvent e) {
        // Hover enter and exit events also arrive here, and they do nothing.
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
            return;
        try {
            // The link's description text is parsed, so a malformed href ends in the catch below.
            URI uri = new URI(e.getDescription());
            if ("mailto".equalsIgnoreCase(uri.getScheme()))
                Desktop.getDesktop().mail(uri);
            else
                Desktop.getDesktop().browse(uri);
        } catch (Exception ex) {
            // The cast requires the about dialog to be owned by a Frame.
            new MessageDialog((Frame)dialog.getOwner(), "Warning", "Cannot open " + e.getDescription() + " : " + ex).setVisible(true);
        }
    }
}
