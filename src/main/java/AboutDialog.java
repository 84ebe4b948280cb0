import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

// Window Class to show an "About" box
// Shows the name of the product, the licensee and support links.

public final class AboutDialog extends JDialog
{
	private static boolean debugEnabled = false;
	private String html = "";
	private String licensee;
	private boolean demoMode;
	private JEditorPane editorPane;

	// prepare the dialog and add gui components
	public AboutDialog(Frame owner, String preRegistered, boolean demo, boolean warning)
	{
		// The dialog is modal. warning overrides everything; otherwise demo mode or a null
		// licensee shows the demo text.
		super(owner, "About Sample 3270 Terminal for Java", true);
		demoMode = demo;
		licensee = preRegistered;
		String iconName = "";
		try
		{
			// If the resource is missing, getResource returns null and toString throws, leaving
			// iconName empty, so the image has an empty src.
			iconName = getClass().getResource("icon256.png").toString();
		}
		catch (Exception e)
		{
			// no icon
		}
		// Create an html document for the about text
		html = "<body bgcolor=#F0F0F0><center><table width=90% height=90%><tr><td>";
		html += "<table> <tr><td valign=top>";
		html += "<img src='" + iconName + "'  width='64' height='64'/><br />";
		html += "<td valign=top>";
		html += "<h2>Sample 3270 Terminal for Java</h2>";
		html += "<h3>Version 3.0</h3><br/>\n<br/>";
		html += "</td></table>";
		if (warning)
		{
			html += "UNAUTHORIZED COPY";
		}
		else
		{
			if (demoMode || licensee == null)
			{
				html += "DEMO VERSION";
			}
			else
			{
				html += "This product is licensed to<br/>\n<br/>&nbsp;&nbsp;" + licensee;
			}
		}
		html += "<br/>\n";
		html += "<br/>\n";
		html += "</td></tr><tr valign=bottom><td valign=bottom>";
		html += "Support mail: <a target='_blank' href='mailto:support@vendor.example'>support@vendor.example</a><br>";
		html += "<br />";
		html += "Web : <a target='_blank' href='http://vendor.example'><b>vendor.example</b></a><br>";
		html += "<br />";
		html += "<br/>\n";
		html += "<b>Copyright (c) Example Vendor. Java Version: " + System.getProperty("java.version") + "</b>\n";
		html += "</td></tr></table></center>\n";

		addWindowFocusListener(new AboutWindowFocusListener(this));
		// make the dialog an appropriate size and position it
		setSize(400, 400);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		// BorderLayout puts an unconstrained add in CENTER, so this empty label is replaced by the
		// scroll pane and stays only if the editor pane cannot be created.
		panel.add(new JLabel(""));
		try
		{
			// create the editorpane and add it to the panel
			editorPane = new JEditorPane("text/html", html);
			editorPane.setEditable(false);
			editorPane.setOpaque(false);
			// link the editor to a hyperlink listener
			editorPane.addHyperlinkListener(new AboutHyperlinkListener(this));
			panel.add(new JScrollPane(editorPane));
		}
		catch (Exception e)
		{
			// ignored
		}
		// Create a new button to put at the bottom of the dlg for the user to click
		ActionListener listener = new AboutOkListener(this);
		JButton button = new JButton("OK");
		button.addActionListener(listener);
		// Enter anywhere in the focused dialog triggers the same listener as the OK button.
		this.getRootPane().registerKeyboardAction(listener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// place the components into the dialog
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(button, BorderLayout.PAGE_END);
		this.setResizable(false);
		// Centers the dialog over owner, or on the screen when owner is null.
		this.setLocationRelativeTo(owner);
	}
}
