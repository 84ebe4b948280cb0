/*
 * Runs a 3270 terminal emulator as a Swing applet. The UI side builds a toolbar and a status bar,
 * reads applet parameters, fits a font to the panel, and turns mouse, clipboard, toolbar and
 * hotspot actions into key sequences for the screen model. It then sends the bytes the model
 * produces over the connection. A worker thread running run() polls the connection, strips TN3270E
 * headers when active, and feeds host data into the screen model. Both threads share the flags
 * connected, closing, selecting and repaintPending and the selection coordinates. readParameters
 * must run first because it creates buffer, screen and connection; connect then starts the worker.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Serves as its own ActionListener for every toolbar button, whose action commands all start with
 * "Toolbar:". It is also the Runnable for the receive thread, which connect starts and which stop
 * tries to end by closing the socket.
 */
public class tn3270 extends JApplet implements ActionListener, Runnable
{
	static final long serialVersionUID = 1L;
	static final boolean DEBUG = false;
//-------------------------------------------------------------------------
	// Applet characteristics
	public boolean numericMode = true;
	public boolean inputLocked = false;
	/**
	 * Holds the unpadded font height that computeFontSize records before it spreads spare vertical
	 * pixels into lineHeight.
	 */
	int fontLineSpacing = 1;

//-------------------------------------------------------------------------
// Session variables
	private static boolean staticFlag = false;
	boolean stateFlag = false;
	/**
	 * Grows only through appendText, which adds each new string to the end.
	 */
	String keyTableText = "";		
	/**
	 * connect resets this to false at the start of every session.
	 */
	public boolean	connectFlag = false;
	/**
	 * When true, run treats the first five bytes of every block from the host as a TN3270E header
	 * and does not display them. connect resets it to false.
	 */
	public boolean	tn3270eActive = false;
	public boolean	sessionFlag = false;
	/**
	 * Set true when a received header has type 7 and false when it has type 0; connect clears it.
	 */
	public boolean	sscpLuData = false;
	boolean	attentionSent = false;
	boolean	altInterrupt = false;
	boolean	outputSuspended = false;
	boolean	secondLineInputMode = false;
	boolean	ctrlPressedAlone = false;
	boolean	ignoreNextKeyTyped = false;
	/**
	 * Shown in the status field while connected. connect sets it to null, which leaves the field
	 * blank.
	 */
	public String	statusText = "";
	int demoSeconds = 180; // Demo mode time limit
	public String	luName = null;
	public boolean	tn3270eMode = false;
	public boolean	sslEnabled = false;
	public boolean	keepAlive = true;
	public boolean	hotspotsEnabled = true;
	boolean paintFlag = false;
	/**
	 * Set by a double-click word selection so that startSelection ignores presses and endSelection
	 * does not clear that selection. endSelection resets it to false.
	 */
	private boolean selectInProgress = false; // Selection made by a double-click
	boolean connecting = false; // Mode during connect request
	/**
	 * updateStatus draws one '+' more for every four attempts. run sets it back to 0 when a
	 * connection starts.
	 */
	int	connectAttempts = 0; // Progress counter while connecting
	/**
	 * connect copies demoSeconds into this. While connected in demo mode, updateStatus shows the
	 * remaining seconds, and the plain demo text once the value reaches zero or below.
	 */
	int demoCountdown = demoSeconds; // Number of seconds to end session
	
//-------------------------------------------------------------------------
	JLabel		statusLabel; // Status text field
	boolean		localEcho = true;
	private String	sslLabelText = "SSL"; // Text of the SSL status field
	private boolean	loginSent = false;				
	boolean		copyPasteEnabled = false;
	
//-------------------------------------------------------------------------
// Mouse selection
	int	lastCursorRow = 0;
	/**
	 * anchorX and anchorY hold the pixel where the last selection began. A release at the same
	 * pixel counts as a plain click and clears the selection.
	 */
	private int	anchorY = 0;  		// Where the mouse selection started
	private int	anchorX = 0;  		// Where the mouse selection started
	int	lastWidth = 0; 
	int	lastHeight = 0; 
	/**
	 * While true, requestRepaint and the receive loop do not call repaint() again, so repeated
	 * requests between paints become one.
	 */
	boolean	repaintPending = false;
	boolean	focused = false;
	private int	fontAscent = 2;
	
	/**
	 * The selection corners are 1-based cell coordinates. The start may lie below or right of the
	 * end; copySelection sorts them before reading cells.
	 */
	int selStartCol = 0;
	int selStartRow = 0;
	int selEndCol = 0;
	int selEndRow = 0;

//-------------------------------------------------------------------------
	//Licensing information
	public String licenseText = "DEMO VERSION";
	private String licenseKey = "";
	// Modifier state for function keys
	boolean shiftDown = false;
	boolean ctrlDown = false;
	
	//Program objects	
	private Thread	worker = null; // Connect thread
	BlinkTimerThread blinkTimer = null;
	public boolean	connected = false;
	public boolean	closing = false;
	boolean		selecting = false; // Indicate if text is selected
	
public boolean	logEnabled = false;
/**
 * readParameters clears this when a non-empty license_key parameter is given, even if the key then
 * proves invalid.
 */
public boolean	demoMode = true; // start package in demo state
//-------------------------------------------------------------------------
boolean	licenseInvalid = false;
public boolean	layoutReady = false;

public TelnetConnection 	connection;

/**
 * screen is the protocol-side model: it takes key presses, produces outgoing bytes through
 * readOutput and interprets host input. buffer holds the displayed cells as ints, and this class
 * reads their low byte as the character.
 */
public ScreenBuffer2	screen;
public ScreenBuffer		buffer;

// Main screen layout characteristics (dynamically fitted)
Font font; // Normal client area font

/**
 * The printFont and print metrics are recomputed by computeSmallFont for each print job,
 * separately from the on-screen font.
 */
Font printFont;			// Font for printouts
int printCharWidth;
int printLineHeight;
/**
 * computeFontSize sets charWidth and lineHeight. lineHeight is then enlarged so the rows fill the
 * panel height, and the mouse mapping divides by both values.
 */
int charWidth;
int lineHeight;
/**
 * computeFontSize subtracts this from the available width, and the mouse mapping subtracts it from
 * x before dividing.
 */
int screenPadding = 2; // Extra space around terminal text
int maxAscent = 1;
	
//-------------------------------------------------------------------------
	// Configuration parameters
	
public boolean	beepEnabled = true; // Allow beep
boolean	noDialog = false; // No dialog allowed for connecting
/**
 * connect picks the matching translation table for this code page; any value other than the nine
 * listed falls back to 37.
 */
int	ebcdicCodePage = 37; // EBCDIC code page used.

boolean		showF1F12 = true;
boolean		showF13F24 = true;
boolean		showExtra = true; // Clear, PA, Erase, etc
private String	userName = null; // Automatic login
private String	password = null; // Automatic login
/**
 * Measured in points, 72 to the inch, and applied to all four sides of the printed page.
 */
private int	printMargin = 36; // 1/2" (default value)
boolean showToolBar = true;
boolean showMenuBar = true;
boolean autoConnect = false; // Connect immediately
public boolean	wide32x80 = false; // 80x32 screen instead of 80x24
/**
 * Chooses what a double-click does: true sends Enter, false selects the word under the pointer.
 */
private boolean doubleClickEnter = true; // Double-click sends Enter

/**
 * Filled in by readParameters and replaced by each call to connect.
 */
String hostName = "localhost"; // Host to connect to
String portNumber = "23"; // Host port for connection
String fontName = "Courier";
String fontStyle = "Plain";
boolean showFxx = true; // Show function key buttons
/**
 * The value "default" loads the bundled resource keys32; any other value is resolved as a URL
 * relative to the applet's document base.
 */
private String keyLayout = "default"; // Key mapping information
/**
 * Passed unchanged to connection.configure when readParameters creates the connection.
 */
private boolean	negotiate = false;

Color bgColor = Color.black;
Color cursorColor = Color.white;
/**
 * UIManager.getColor returns null when the look and feel defines no value for the key.
 */
Color borderColor = UIManager.getColor("windowBorder");
Color toolBarColor = UIManager.getColor("ToolBar.background");
Color blueColor = Color.blue;
Color redColor = Color.red;
Color pinkColor = Color.pink;
Color whiteColor = Color.white;
Color greenColor = Color.green;
Color yellowColor = Color.yellow;
Color turquoiseColor = Color.cyan;
Color selectColor = Color.cyan;
Color grayColor = Color.lightGray;

//-------------------------------------------------------------------------
// Screen menu items
boolean hideOptionMenu = false;
boolean hideViewMenu = false;
boolean smallConnectDialog = false; // Shorter connect box (true)
boolean blinkHidden = false;
JMenuItem connectMenuItem;
JMenuItem disconnectMenuItem;
JMenuItem copyMenuItem;
JMenuItem pasteMenuItem;
JMenuItem selectAllMenuItem;
JMenuItem helpMenuItem;
JMenuItem keyboardLayoutMenuItem;
JCheckBoxMenuItem showF1F12Item;
JCheckBoxMenuItem	showF13F24Item;
JCheckBoxMenuItem	showExtraItem;
JCheckBoxMenuItem beepItem;
JCheckBoxMenuItem numericCheckItem;
		

//-------------------------------------------------------------------------
// Screen toolbar items
JButton connectButton;
JButton disconnectButton;
JButton pa1Button;
JButton pa2Button;
JButton pa3Button;
JButton copyButton;
JButton pasteButton;
JButton f1Button;
JButton f2Button;
JButton f3Button;
JButton f4Button;
JButton f5Button;
JButton f6Button;
JButton f7Button;
JButton f8Button;
JButton f9Button;
JButton f10Button;
JButton f11Button;
JButton f12Button;
JButton f13Button;
JButton f14Button;
JButton f15Button;
JButton f16Button;
JButton f17Button;
JButton f18Button;
JButton f19Button;
JButton f20Button;
JButton f21Button;
JButton f22Button;
JButton f23Button;
JButton f24Button;
JButton clearButton;
JButton sysreqButton;
JButton attnButton;
JButton eraseButton;

/**
 * rootPanel supplies the root pane whose input and action maps installFunctionKeys fills.
 */
ScreenPanel rootPanel; // Root of the component hierarchy
ToolbarPanel labelPanel; // Status bar

/**
 * preferredSize is the pixel area that computeFontSize fits the rows and columns into.
 */
Dimension smallSize = new Dimension(200, 100);
Dimension preferredSize = new Dimension(200, 100);

Point cursorPoint;

public JPanel contentPanel;

/**
 * Both stay null until the first traceData call opens trace.txt.
 */
private FileOutputStream traceStream = null;
private Writer traceWriter;

static
{
	new Properties();
}

public final void setLocalEcho(boolean on)
{
	localEcho = on;
}
	
	/**
	 * Initialize the ui
	 */
public void init() {
	try {
		SwingUtilities.invokeAndWait(new WindowInitializer(this));
	} catch (InterruptedException ex) {
		ex.printStackTrace();
	} catch (InvocationTargetException ex) {
		ex.printStackTrace();
	}
}
	

/**
* Internal method returns true or false depending if we have access to
* the clipboard
*/
final boolean hasClipboardAccess()
{
	getToolkit();
	try
	{
		Toolkit.getDefaultToolkit().getSystemClipboard();
	}
	catch (SecurityException ex)
	{
	    System.out.println("Your browser rejects access to the clipboard");
	    return false;
	}
	return true;
}

/**
 * Always true, so the applet can take keyboard focus.
 */
public boolean isFocusable()
{
	return true;
}
	
/**
* Utility method to force status field update
*/
final void updateStatus(int col, int row)
{
	if (statusLabel == null) return;
	if (connecting && !connected)
	{

		// The number of pluses grows with connectAttempts. For example, 9 attempts give num 2 and
		// the text "+++".
		String s = "+";
		int num = connectAttempts / 4;
		for (int i=0; i < num; i++) s += "+";
		statusLabel.setText("Connecting (press ESC to abort)  " + s);
	}
	else
	{
		if (demoMode && connected)
		{
			if (demoCountdown <= 0)
				statusLabel.setText("Mocha tn3270 for Java - DEMO MODE");
			else statusLabel.setText("Mocha tn3270, DEMO mode. Session will close after " + demoCountdown +" seconds");
		}
		else statusLabel.setText("Mocha tn3270 for Java");
	}
	// The license message replaces whatever text the branches above chose.
	if (licenseInvalid) statusLabel.setText("License key is not valid!");

	// Indices 0 to 6 follow the order in which createStatusBar adds the labels: "x-wait", "INS",
	// blank field, "fxx", "offline", "1,1", and the wide SSL slot.
	JLabel statusPrefix = (JLabel)labelPanel.getToolbarComponent(0);
	JLabel statusInsert = (JLabel)labelPanel.getToolbarComponent(1);
	JLabel statusField = (JLabel)labelPanel.getToolbarComponent(2);
	JLabel statusSuffix = (JLabel)labelPanel.getToolbarComponent(3);
	JLabel onlineStatus = (JLabel)labelPanel.getToolbarComponent(4);
	if (connected)
	{
		onlineStatus.setText("online");
		statusPrefix.setForeground(Color.red);
		// statusPrefix, insertPrefix and statusSuffix come from the screen model and are only read
		// while connected.
		statusPrefix.setText(screen.statusPrefix());
		if (statusText != null) statusField.setText(statusText);
		else statusField.setText(" ");
		statusInsert.setText(screen.insertPrefix());
		statusSuffix.setText(screen.statusSuffix());
	}
	else
	{
		onlineStatus.setText("offline");
		statusPrefix.setText(" ");
		statusInsert.setText(" ");
		statusField.setText(" ");
		statusSuffix.setText(" ");
	}
	JLabel statusCursor = (JLabel)labelPanel.getToolbarComponent(5);
	// The cursor position, SSL label and log warning are refreshed only when both coordinates are
	// positive. Otherwise these labels keep their previous text.
	if (col > 0 && row > 0)
	{
		if (connected) statusCursor.setText(row +"," + col);
		else statusCursor.setText(" ");

		JLabel statusSsl = (JLabel)labelPanel.getToolbarComponent(6);
		if (sslEnabled && connected) statusSsl.setText(sslLabelText);
		else statusSsl.setText(" ");
		
		// While logging is on, this warning replaces the main status text on every update that has
		// a valid cursor position.
		if (connected && logEnabled)
			statusLabel.setText("WARNING: LOG MODE ALL DATA IS SAVED TO FILE TRACE.TXT");

	}
}
	
public final void setSslLabel(String text)
{
	sslLabelText = text;
}

/**
* Utility method to print the terminal screen
*/
public final void printScreen()
{
	printPage();
	requestFocusInWindow();
}

/**
* Update a function key button
*/
private void updateButton(JButton button, int i, boolean flag)
{
	if (!flag)
	{
		button.setVisible(false);
		button.setText("");
		return;
	}
	if (i >= 255 || i < 0)
	{
		return;
	}
	if (screen.keyLabels[i] != null)
	{
		button.setText(screen.keyLabels[i]);
		button.setVisible(true);
	}
	else
	{
		button.setVisible(false);
		button.setText("");
	}
}
	
/**
* Update the function key button labels
*/
void updatePfKeys(boolean shift, boolean ctrl)
{
	clearButton.setVisible(showExtra);
	pa1Button.setVisible(showExtra);
	pa2Button.setVisible(showExtra);
	pa3Button.setVisible(showExtra);
	eraseButton.setVisible(showExtra);
	attnButton.setVisible(showExtra);
	sysreqButton.setVisible(showExtra);
	
	// keyLabels holds four blocks of 24 labels: 0-23 plain, 24-47 for Shift, 48-71 for Ctrl, and
	// 72-95 when both are held.
	if (shift && ctrl)
	{
		updateButton(f1Button, 72, showF1F12);
		updateButton(f2Button, 73, showF1F12);
		updateButton(f3Button, 74, showF1F12);
		updateButton(f4Button, 75, showF1F12);
		updateButton(f5Button, 76, showF1F12);
		updateButton(f6Button, 77, showF1F12);
		updateButton(f7Button, 78, showF1F12);
		updateButton(f8Button, 79, showF1F12);
		updateButton(f9Button, 80, showF1F12);
		updateButton(f10Button, 81, showF1F12);
		updateButton(f11Button, 82, showF1F12);
		updateButton(f12Button, 83, showF1F12);
		updateButton(f13Button, 84, showF13F24);
		updateButton(f14Button, 85, showF13F24);
		updateButton(f15Button, 86, showF13F24);
		updateButton(f16Button, 87, showF13F24);
		updateButton(f17Button, 88, showF13F24);
		updateButton(f18Button, 89, showF13F24);
		updateButton(f19Button, 90, showF13F24);
		updateButton(f20Button, 91, showF13F24);
		updateButton(f21Button, 92, showF13F24);
		updateButton(f22Button, 93, showF13F24);
		updateButton(f23Button, 94, showF13F24);
		updateButton(f24Button, 95, showF13F24);
	}
	else
	if (shift)
	{
		updateButton(f1Button, 24, showF1F12);
		updateButton(f2Button, 25, showF1F12);
		updateButton(f3Button, 26, showF1F12);
		updateButton(f4Button, 27, showF1F12);
		updateButton(f5Button, 28, showF1F12);
		updateButton(f6Button, 29, showF1F12);
		updateButton(f7Button, 30, showF1F12);
		updateButton(f8Button, 31, showF1F12);
		updateButton(f9Button, 32, showF1F12);
		updateButton(f10Button, 33, showF1F12);
		updateButton(f11Button, 34, showF1F12);
		updateButton(f12Button, 35, showF1F12);
		updateButton(f13Button, 36, showF13F24);
		updateButton(f14Button, 37, showF13F24);
		updateButton(f15Button, 38, showF13F24);
		updateButton(f16Button, 39, showF13F24);
		updateButton(f17Button, 40, showF13F24);
		updateButton(f18Button, 41, showF13F24);
		updateButton(f19Button, 42, showF13F24);
		updateButton(f20Button, 43, showF13F24);
		updateButton(f21Button, 44, showF13F24);
		updateButton(f22Button, 45, showF13F24);
		updateButton(f23Button, 46, showF13F24);
		updateButton(f24Button, 47, showF13F24);
	}
	else
	if (ctrl)
	{
		updateButton(f1Button, 48, showF1F12);
		updateButton(f2Button, 49, showF1F12);
		updateButton(f3Button, 50, showF1F12);
		updateButton(f4Button, 51, showF1F12);
		updateButton(f5Button, 52, showF1F12);
		updateButton(f6Button, 53, showF1F12);
		updateButton(f7Button, 54, showF1F12);
		updateButton(f8Button, 55, showF1F12);
		updateButton(f9Button, 56, showF1F12);
		updateButton(f10Button, 57, showF1F12);
		updateButton(f11Button, 58, showF1F12);
		updateButton(f12Button, 59, showF1F12);
		updateButton(f13Button, 60, showF13F24);
		updateButton(f14Button, 61, showF13F24);
		updateButton(f15Button, 62, showF13F24);
		updateButton(f16Button, 63, showF13F24);
		updateButton(f17Button, 64, showF13F24);
		updateButton(f18Button, 65, showF13F24);
		updateButton(f19Button, 66, showF13F24);
		updateButton(f20Button, 67, showF13F24);
		updateButton(f21Button, 68, showF13F24);
		updateButton(f22Button, 69, showF13F24);
		updateButton(f23Button, 70, showF13F24);
		updateButton(f24Button, 71, showF13F24);
	}
	else
	{
		updateButton(f1Button, 0, showF1F12);
		updateButton(f2Button, 1, showF1F12);
		updateButton(f3Button, 2, showF1F12);
		updateButton(f4Button, 3, showF1F12);
		updateButton(f5Button, 4, showF1F12);
		updateButton(f6Button, 5, showF1F12);
		updateButton(f7Button, 6, showF1F12);
		updateButton(f8Button, 7, showF1F12);
		updateButton(f9Button, 8, showF1F12);
		updateButton(f10Button, 9, showF1F12);
		updateButton(f11Button, 10, showF1F12);
		updateButton(f12Button, 11, showF1F12);
		updateButton(f13Button, 12, showF13F24);
		updateButton(f14Button, 13, showF13F24);
		updateButton(f15Button, 14, showF13F24);
		updateButton(f16Button, 15, showF13F24);
		updateButton(f17Button, 16, showF13F24);
		updateButton(f18Button, 17, showF13F24);
		updateButton(f19Button, 18, showF13F24);
		updateButton(f20Button, 19, showF13F24);
		updateButton(f21Button, 20, showF13F24);
		updateButton(f22Button, 21, showF13F24);
		updateButton(f23Button, 22, showF13F24);
		updateButton(f24Button, 23, showF13F24);
	}
}

/**
* Create a button in the toolbar
* @param toolbar
* @param icon
* @param text
* @param iconName
* @param tooltipText
* @return Button instance
*/
final JButton addToolButton(JToolBar toolbar, boolean icon, String text,
String iconName, String tooltipText)
{
	JButton button;
	if (icon)
	{
		ImageIcon img1 = new ImageIcon(getClass().getResource(
			iconName +".png"));
		button = new JButton(img1);
	}
	else
	{
		button = (JButton)toolbar.add(new JButton());
	}
	toolbar.add(button);

	// Without text the button gets no margin
	if (text != null) button.setText(text);
	else
	{
		Insets ins = new Insets(0, 0, 0, 0);
		button.setMargin(ins);
	}

	// A null tooltip leaves the button without one.
	button.setToolTipText(tooltipText);
	button.setActionCommand("Toolbar:" + iconName);
	button.addActionListener(this);
	return button;
}

/**
* Build the toolbar with its buttons
*/
JToolBar createToolBar()
{
	JToolBar toolbar = new JToolBar();
	toolbar.setFloatable(false);
	toolbar.setBackground(toolBarColor);
	toolbar.setMargin(new Insets(5, 5, 5, 5));
	connectButton = addToolButton(toolbar, true, "", "connect", "open a session to a server");
	disconnectButton = addToolButton(toolbar, true, "", "disconnect", "close a session");
	if (copyPasteEnabled)
	{
		toolbar.addSeparator();
		copyButton = addToolButton(toolbar, true, null, "copy", "Copy selection to the clipboard");
		pasteButton = addToolButton(toolbar, true, null, "paste", "Paste selection from the clipboard");
	}
	toolbar.addSeparator();
	addToolButton(toolbar, true, null, "print", "Send screen copy to a printer");
	if (showFxx)
	{
		toolbar.addSeparator();
		toolbar.addSeparator();
		// The last argument doubles as the action command suffix, so "f1" becomes "Toolbar:f1" in
		// actionPerformed.
		f1Button = addToolButton(toolbar, false, "pf1", "f1", "Function key F1");
		f2Button = addToolButton(toolbar, false, "pf2", "f2", "Function key F2");
		f3Button = addToolButton(toolbar, false, "pf3", "f3", "Function key F3");
		f4Button = addToolButton(toolbar, false, "pf4", "f4", "Function key F4");
		f5Button = addToolButton(toolbar, false, "pf5", "f5", "Function key F5");
		f6Button = addToolButton(toolbar, false, "pf6", "f6", "Function key F6");
		f7Button = addToolButton(toolbar, false, "pf7", "f7", "Function key F7");
		f8Button = addToolButton(toolbar, false, "pf8", "f8", "Function key F8");
		f9Button = addToolButton(toolbar, false, "pf9", "f9", "Function key F9");
		f10Button = addToolButton(toolbar, false, "pf10", "f10", "Function key F10");
		f11Button = addToolButton(toolbar, false, "pf11", "f11", "Function key F11");
		f12Button = addToolButton(toolbar, false, "pf12", "f12", "Function key F12");
		f13Button = addToolButton(toolbar, false, "pf13", "f13", "Function key F13");
		f14Button = addToolButton(toolbar, false, "pf14", "f14", "Function key F14");
		f15Button = addToolButton(toolbar, false, "pf15", "f15", "Function key F15");
		f16Button = addToolButton(toolbar, false, "pf16", "f16", "Function key F16");
		f17Button = addToolButton(toolbar, false, "pf17", "f17", "Function key F17");
		f18Button = addToolButton(toolbar, false, "pf18", "f18", "Function key F18");
		f19Button = addToolButton(toolbar, false, "pf19", "f19", "Function key F19");
		f20Button = addToolButton(toolbar, false, "pf20", "f20", "Function key F20");
		f21Button = addToolButton(toolbar, false, "pf21", "f21", "Function key F21");
		f22Button = addToolButton(toolbar, false, "pf22", "f22", "Function key F22");
		f23Button = addToolButton(toolbar, false, "pf23", "f23", "Function key F23");
		f24Button = addToolButton(toolbar, false, "pf24", "f24", "Function key F24");
		clearButton = addToolButton(toolbar, false, "clear", "clear", "Clear");
		pa1Button = addToolButton(toolbar, false, "pa1", "pa1", "PA1");
		pa2Button = addToolButton(toolbar, false, "pa2", "pa2", "PA2");
		pa3Button = addToolButton(toolbar, false, "pa3", "pa3", "PA3");
		eraseButton = addToolButton(toolbar, false, "erase", "erase", "Erase input fields");
		attnButton = addToolButton(toolbar, false, "attn", "attn", "Attn");
		sysreqButton = addToolButton(toolbar, false, "sysreq", "sysreq", "Sysreq");
		updatePfKeys(false, false);
	}
	return toolbar;
}

/**
* Build the status bar
*/
ToolbarPanel createStatusBar()
{
	statusLabel = new JLabel("Mocha TN3270 for Java", JLabel.LEFT);
	List labels = new ArrayList<>();
	labels.add(new JLabel("x-wait"));
	labels.add(new JLabel("INS"));
	labels.add(new JLabel(" "));
	labels.add(new JLabel("fxx"));
	labels.add(new JLabel("offline"));
	labels.add(new JLabel("1,1"));
	labels.add(new JLabel("                                      "));
	return new ToolbarPanel(statusLabel, labels, 80, 40, 80, 80, 80, 40);
}

/**
* Bind the F1-F12 keys of the root pane to function key actions
*/
void installFunctionKeys()
{
	ActionMap actionMap = rootPanel.getRootPane().getActionMap();
	InputMap inputMap = rootPanel.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
	inputMap.put(KeyStroke.getKeyStroke("F1"), "noOp1");
	actionMap.put("noOp1", new NoOpAction(this, 1));
	inputMap.put(KeyStroke.getKeyStroke("F2"), "noOp2");
	actionMap.put("noOp2", new NoOpAction(this, 2));
	inputMap.put(KeyStroke.getKeyStroke("F3"), "noOp3");
	actionMap.put("noOp3", new NoOpAction(this, 3));
	inputMap.put(KeyStroke.getKeyStroke("F4"), "noOp4");
	actionMap.put("noOp4", new NoOpAction(this, 4));
	inputMap.put(KeyStroke.getKeyStroke("F5"), "noOp5");
	actionMap.put("noOp5", new NoOpAction(this, 5));
	inputMap.put(KeyStroke.getKeyStroke("F6"), "noOp6");
	actionMap.put("noOp6", new NoOpAction(this, 6));
	inputMap.put(KeyStroke.getKeyStroke("F7"), "noOp7");
	actionMap.put("noOp7", new NoOpAction(this, 7));
	inputMap.put(KeyStroke.getKeyStroke("F8"), "noOp8");
	actionMap.put("noOp8", new NoOpAction(this, 8));
	inputMap.put(KeyStroke.getKeyStroke("F9"), "noOp9");
	actionMap.put("noOp9", new NoOpAction(this, 9));
	inputMap.put(KeyStroke.getKeyStroke("F10"), "noOp10");
	actionMap.put("noOp10", new NoOpAction(this, 10));
	inputMap.put(KeyStroke.getKeyStroke("F11"), "noOp11");
	actionMap.put("noOp11", new NoOpAction(this, 11));
	inputMap.put(KeyStroke.getKeyStroke("F12"), "noOp12");
	actionMap.put("noOp12", new NoOpAction(this, 12));
	// The maps are set back explicitly after being filled in place.
	rootPanel.getRootPane().setActionMap(actionMap);
	rootPanel.getRootPane().setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, inputMap);
}
	
/**
 * Handle the toolbar buttons
 */
public void actionPerformed(ActionEvent evt)
{
	String cmd = evt.getActionCommand();
	if (cmd.equals("Toolbar:printscreen"))
	{
		printPage();
		requestFocusInWindow();
		return;
	}else
	if (cmd.equals("Toolbar:print"))
	{
		printPage();
		requestFocusInWindow();
		return;
	}	
	else if (cmd.equals("Toolbar:disconnect"))
	{
		// closing is set before the socket closes, so the exception this causes in the receive
		// thread does not show the "Connection has been closed" warning.
		closing = true;
		try
		{
			connection.closeSocket();
			// connected becomes false even when closeSocket throws, because the exception is
			// swallowed and the assignment below runs anyway.
			connected = false;
		}
		catch (IOException ex)
		{
		}
		connected = false;
		requestFocusInWindow();
		return;
	}
	if (cmd.equals("Toolbar:connect"))
	{
		// Get parameters before connect
		if (noDialog) connect(hostName, portNumber);
		else
		{
			Container p = getParent();
			while (!(p instanceof Frame)) p = p.getParent();
			Frame frame = (Frame)p;
			ConnectDialog dlg = new ConnectDialog(frame, hostName,
				portNumber, luName, tn3270eMode, wide32x80, sslEnabled,
				ebcdicCodePage, smallConnectDialog);
			dlg.setVisible(true);
			// Cancelling the dialog leaves every session setting unchanged.
			if (!dlg.isOk())
			{
				requestFocusInWindow();
				return;
			}
			this.requestFocusInWindow();
			// The dialog's choices overwrite the session settings, so they also become the
			// defaults shown the next time the dialog opens.
			sslEnabled = dlg.isSsl();
			tn3270eMode = dlg.isTn3270e();
			if (dlg.isUse32x80()) wide32x80 = true;
			else wide32x80 = false;
			luName = dlg.getLuName();
			ebcdicCodePage = dlg.getCodepage();
			connect(dlg.getHost(), dlg.getPort());
		}
	}
	else if (cmd.equals("Toolbar:copy"))
	{
		copySelection();
		requestFocusInWindow();
	}
	else if (cmd.equals("Toolbar:paste"))
	{
		pasteClipboard();
		requestFocusInWindow();
	}
	else if (cmd.equals("Toolbar:f1"))
	{ sendFunctionKey(KeyEvent.VK_F1); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f2"))
	{ sendFunctionKey(KeyEvent.VK_F2); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f3"))
	{ sendFunctionKey(KeyEvent.VK_F3); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f4"))
	{ sendFunctionKey(KeyEvent.VK_F4); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f5"))
	{ sendFunctionKey(KeyEvent.VK_F5); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f6"))
	{ sendFunctionKey(KeyEvent.VK_F6); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f7"))
	{ sendFunctionKey(KeyEvent.VK_F7); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f8"))
	{ sendFunctionKey(KeyEvent.VK_F8); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f9"))
	{ sendFunctionKey(KeyEvent.VK_F9); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f10"))
	{ sendFunctionKey(KeyEvent.VK_F10); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f11"))
	{ sendFunctionKey(KeyEvent.VK_F11); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f12"))
	{ sendFunctionKey(KeyEvent.VK_F12); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f13"))
	{ sendFunctionKey(0xf000); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f14"))
	{ sendFunctionKey(0xf001); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f15"))
	{ sendFunctionKey(0xf002); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f16"))
	{ sendFunctionKey(0xf003); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f17"))
	{ sendFunctionKey(0xf004); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f18"))
	{ sendFunctionKey(0xf005); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f19"))
	{ sendFunctionKey(0xf006); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f20"))
	{ sendFunctionKey(0xf007); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f21"))
	{ sendFunctionKey(0xf008); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f22"))
	{ sendFunctionKey(0xf009); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f23"))
	{ sendFunctionKey(0xf00a); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:f24"))
	{ sendFunctionKey(0xf00b); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:clear"))
	{ sendAidKey(47, "Clear"); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:pa1"))
	{ sendAidKey(48, "PA1"); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:pa2"))
	{ sendAidKey(49, "PA2"); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:pa3"))
	{ sendAidKey(50, "PA3"); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:erase"))
	{ sendAidKey(6, ""); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:attn"))
	{ sendAidKey(18, "Attn"); requestFocusInWindow(); }
	else if (cmd.equals("Toolbar:sysreq"))
	{ sendAidKey(20, "SysReq"); requestFocusInWindow(); }

}

/**
 * Asks the screen model to queue the sequence for the given key number, then sends whatever
 * readOutput returns. An empty or null result sends nothing, and a send failure is reported on the
 * terminal screen rather than in a dialog.
 */
private void sendAidKey(int key, String label)
{
	screen.selectKeySequence(key, label);
	byte[] buf = screen.readOutput();
	if (buf == null || buf.length <= 0)
		return;
	try
	{
		connection.sendData(buf, buf.length);
	}
	catch (IOException ex)
	{
		screen.writeText("Failed to send data to host.\n\r");
		requestRepaint();
	}
}
	
/**
* Generate the proper sequence for function key
* @param pfkey
*/
void sendFunctionKey(int pfkey)
{
	screen.pressKey(pfkey, shiftDown, ctrlDown);
	byte[] buf = screen.readOutput();
	if (buf != null && buf.length > 0)
	{
		try
		{
			connection.sendData(buf, buf.length);
		}
		catch (IOException ex)
		{
			screen.writeText("Failed to send data to host.\n\r");
			requestRepaint();
		}
	}
	// The status bar is refreshed even when nothing was sent, because the key press may have moved
	// the cursor.
	updateStatus(screen.getColumn(), screen.getRow());
}

/**
* Indicate a boundary inside the editor panel.
*/
public Insets getInsets()
{
	return new Insets(3, 3, 3, 3);
}

/**
* Check if the current position within the screen is a
* url reference or a function key label.
*/
private boolean handleHotspot(int x, int y)
{
	int c=buffer.cols;
	
	long xy = pointToCell(x, y);
	int nCol = (int)(xy & 0xffff);
	int nRow = (int)(xy >> 16);
	// pointToCell yields a 1-based row, and buffer is addressed here with one less.
	nRow--;
	
	int b = buffer.getCell(nRow, nCol);
	if ((b & 0x8000000) != 0x8000000) return false;
		
	// Move to begin of field
	int i = nCol;
	// Moves left while cells are flagged and then steps one right, so i ends on the first flagged
	// cell of the run.
	while (i > 0 && (buffer.getCell(nRow, i) & 0x8000000) == 0x8000000)
		i--;
	i++;

	byte bb[] = new byte[200];
	int m = 0;
	while (i < c && (buffer.getCell(nRow, i) & 0x8000000) == 0x8000000)
	{
		bb[m++] = (byte)buffer.getCell(nRow, i);
		i++;
	}
	// Each cell contributes its low byte, so the string holds the raw characters stored in the
	// buffer.
	String s = new String(bb, 0, m);
	if (s.startsWith("http:"))
	{
		openBrowser(s); // Open Browser with url
		selecting = false;
		return true;
	}
	if (s.startsWith("https:"))
	{
		openBrowser(s); // Open Browser with url
		selecting = false;
		return true;
	}
	if (s.startsWith("www.") || s.startsWith("WWW."))
	{
		openBrowser("http://" + s); // Open Browser with url
		selecting = false;
		return true;
	}
	// Look for an 'F' at the click position or up to two cells to the left
	if ((byte)b != 'F')
	{
		nCol--;
		
		b = buffer.getCell(nRow, nCol);
		if ((byte)b != 'F')
		{
			nCol--;
			b = buffer.getCell(nRow, nCol);
			
			if ((byte)b != 'F')
				return true;
		}
	}
	// The one or two digits after the 'F' form the key number. For "F12", b1 '1' gives 1 and b2
	// '2' gives 1*10+2 = 12. For "F3=", b2 is not a digit and the number stays 3.
	byte b1 = (byte)buffer.getCell(nRow, nCol + 1);
	byte b2 = (byte)buffer.getCell(nRow, nCol + 2);
	int pfKey = 0;
	if (b1 >= 0x30 && b1 <= 0x39) pfKey = b1 - 0x30;
	if (b2 >= 0x30 && b2 <= 0x39) pfKey = (pfKey * 0x0a) + b2 - 0x30;
	requestRepaint();
	// Check for hotspot in function key text
	switch (pfKey)
	{
	// PF n maps to key sequence n + 21, so F1 sends 22 and F24 sends 45. A number of 0 or above 24
	// sends nothing.
	case 1:    sendAidKey(22, "f1");break;
	case 2:    sendAidKey(23, "f2");break;
	case 3:    sendAidKey(24, "f3");break;
	case 4:    sendAidKey(25, "f4");break;
	case 5:    sendAidKey(26, "f5");break;
	case 6:    sendAidKey(27, "f6");break;
	case 7:    sendAidKey(28, "f7");break;
	case 8:    sendAidKey(29, "f8");break;
	case 9:    sendAidKey(30, "f9");break;
	case 10:   sendAidKey(31, "f10");break;
	case 11:   sendAidKey(32, "f11");break;
	case 12:   sendAidKey(33, "f12");break;
	case 13:   sendAidKey(34, "f13");break;
	case 14:   sendAidKey(35, "f14");break;
	case 15:   sendAidKey(36, "f15");break;
	case 16:   sendAidKey(37, "f16");break;
	case 17:   sendAidKey(38, "f17");break;
	case 18:   sendAidKey(39, "f18");break;
	case 19:   sendAidKey(40, "f19");break;
	case 20:   sendAidKey(41, "f20");break;
	case 21:   sendAidKey(42, "f21");break;
	case 22:   sendAidKey(43, "f22");break;
	case 23:   sendAidKey(44, "f23");break;
	case 24:   sendAidKey(45, "f24");break;
	}
	updateStatus(screen.getColumn(), screen.getRow());
	return true;
}

/**
 * Any failure, including a malformed address or a platform without browser support, ends up as a
 * warning dialog.
 */
private void openBrowser(String s)
{
	try
	{
		Desktop.getDesktop().browse(new URL(s).toURI());
	}
	catch (Exception ex)
	{
		showWarning("Web browser cannot be started : "+ex);
	}
}
	
/**
* Start a new selection, including repaint
*/
public final void startSelection(int x, int y)
{
	markFocused();
	// A double-click word selection is kept until endSelection releases it.
	if (selectInProgress)
	{
		return;
	}
	if (anchorX == x && anchorY == y)
	{
		selecting = false; // do not select just a 'click'
		mouseToCell(x, y);
		return;
	}
	anchorX = x;
	anchorY = y;
	selecting = true;

	long row_col = mouseToCell(x, y);
	int col = (int)(row_col & 0xffff);
	int row = (int)(row_col >> 16);
	selEndCol = col;
	selStartCol = col;
	selEndRow = row;
	selStartRow = row;
}

/**
* End a new selection, including repaint
*/
public final void endSelection(int x, int y)
{
	if (anchorX == x && anchorY == y && !selectInProgress)
	{
		selecting = false;
		selStartCol = 0;
		selStartRow = 0;
		selEndCol = 0;
		selEndRow = 0;
	}
	selectInProgress = false;
	requestRepaint();
}

/**
* Mouse actions handled (button1). Note this method is also invoked
* with multiple clicks.
*/
public final void handleClick(int x, int y, int clickCount)
{
	selecting = false;
	selStartCol = 0;
	selStartRow = 0;
	selEndCol = 0;
	selEndRow = 0;
		
	// First check if it is a click on a hotspot url
	if (handleHotspot(x, y)) return;
	long cc = pointToCell(x, y);
	int nCol = (int)(cc & 0xffff);
	int nRow = (int)(cc >> 16);
	// Converts the 1-based row from pointToCell to the row index used by setCursorRowCol and
	// buffer.getRow.
	nRow--;
	if (screen != null)
	{
		screen.setCursorRowCol(nRow, nCol);
		if (clickCount > 1) // Double clicked
		{
			if (doubleClickEnter)
			{
				// Send Enter
				this.sendAidKey(46, "enter");
			}
			else
			{
				// We have double-clicked. Start selecting the word.
				// Find first non-blank on left.
				int clickCol = nCol;
				// Word bounds stop at a blank or control character on either side, or at '(' to
				// the left and ')' to the right. For example, in "  (ABC) " a click on B at index
				// 4 scans left to '(' at 2, giving start 3, and right to ')' at 6, giving end 5;
				// the selection is "ABC".
				int[] bline = buffer.getRow(nRow);
				int bch = bline[nCol] & 0xff;
				// If it's not a word character, just return
				if (bch <= 32)
				{
					return;
				}
				// Search to the left
				while (nCol > 0)
				{
					bch = bline[nCol] & 0xff;
					if (bch <= 32 || bch == '(') break;
					nCol--;
				}
				nCol++;
				selStartCol = nCol;
				selEndRow = nRow;
				selStartRow = nRow;
				// Search to the right for end of word
				int mCol = clickCol;
				while (mCol < buffer.cols)
				{
					bch = bline[mCol] & 0xff;
					if (bch <= 32 || bch == ')') break;
					mCol = mCol + 1;
				}
				selEndCol = mCol - 1;
				// selectInProgress keeps the following mouse release from clearing this selection
				// in endSelection.
				selectInProgress = true;
				selecting = true;
				requestRepaint();
			}
		}		
		updateStatus(screen.getColumn(), screen.getRow());
	}
	requestRepaint();
}

/**
* Extend a mouse selection (button is down)
*/
public final void extendSelection(int x, int y)
{
	if (selecting)
	{
		buffer.dirty[selEndRow] = true;
		int ec = selEndCol;
		long xy = mouseToCell(x, y);
		selEndCol = (int)(xy & 0xffff);
		selEndRow = (int)(xy >> 16);
		buffer.dirty[selEndRow] = true;
		if (selEndCol != ec)
		{
			if (selStartRow <= selEndRow)
			{
				for (int i = selStartRow; i <= selEndRow; i++)
					buffer.dirty[i] = true;
			}
			else
			{
				for (int i = selEndRow; i <= selStartRow; i++)
					buffer.dirty[i] = true;
			}
		}
		requestRepaint();
	}
}

/**
 * Marks rows 1 through buffer.rows inclusive, so the dirty array is indexed from 1 and needs rows
 * + 1 entries.
 */
private void markAllRows(boolean clr)
{
	for (int i = 1; i <= buffer.rows; i++)
		buffer.dirty[i] = true;
}

/**
 * Matches only the exact, case-sensitive names "Bold", "Italic" and "Bold Italic"; null and every
 * other value give Font.PLAIN.
 */
private static int parseFontStyle(String s)
{
	int fstyle = Font.PLAIN;
	if (s != null)
	{
		if (s.equals("Bold")) fstyle = Font.BOLD;
		if (s.equals("Italic")) fstyle = Font.ITALIC;
		if (s.equals("Bold Italic")) fstyle = Font.BOLD | Font.ITALIC;
	}
	else fstyle = Font.PLAIN;
	
	return fstyle;
}

/**
* Compute a font size that will fit into the screen width
*/
public synchronized final void computeFontSize()
{
	int bestFontSize = -1;
	int fontSize = 1;
	boolean still = true;
	int screenWidth = preferredSize.width - screenPadding;
	int screenHeight = preferredSize.height;
	while (still)
	{
		fontSize++;
		font = new Font(fontName, parseFontStyle(fontStyle), fontSize);
		FontMetrics metrics = getFontMetrics(font);
		if (metrics != null)
		{
			charWidth = metrics.charWidth('H');
			lineHeight = metrics.getHeight();
			if (charWidth * (1 + buffer.cols) > screenWidth)
			{
				still = false;
			}
			else if (lineHeight * (1 + buffer.rows) > screenHeight)
			{
				still = false; // Screen is too high
			}
			if (still)
			{
				bestFontSize = fontSize;
			}
		}
		// Past size 50 the search wraps to size 2 again, so the loop ends only once some size
		// fails to fit.
		if (fontSize > 50) fontSize = 1; // Find a suitable font
	}
	// If even size 2 failed, the decrement leaves size 1.
	if (bestFontSize != -1) fontSize = bestFontSize;
	else fontSize--;

	font = new Font(fontName, parseFontStyle(fontStyle), fontSize);
	new Font(fontName, parseFontStyle(fontStyle), fontSize << 1);

	// Get metrics for font
	FontMetrics metrics = getFontMetrics(font);
	charWidth = metrics.charWidth('H');
	lineHeight = metrics.getHeight();
	fontAscent = metrics.getAscent();
	// Stores the ascent as a positive number whatever sign the metrics report.
	if (fontAscent < 0) fontAscent = - fontAscent;
	fontLineSpacing = lineHeight;

	// Enhance line height
	int pixelSpace = (1 + buffer.rows) * lineHeight;
	int extraSpace = screenHeight - pixelSpace;
	int ls = extraSpace / (1 + buffer.rows);
	lineHeight = lineHeight + ls;
	maxAscent = metrics.getMaxAscent();

	layoutReady = true; // insure rows, columns ready
}

/**
* Read parameters from applet during loadup of Mocha
*/
public final void readParameters()
{
	String kl;
	if ((kl = getParameter("keylayout")) != null)
		keyLayout = kl;
	String apparg;
	if ((apparg = getParameter("license")) != null)
		licenseText = apparg;
	String fn;
	if ((fn = getParameter("font")) != null)
		fontName = fn;
	String fst;
	if ((fst = getParameter("fontstyle")) != null)
		fontStyle = fst;
	String usr;
	if ((usr = getParameter("user")) != null)
		userName = usr;
	String pwd;
	if ((pwd = getParameter("password")) != null)
		password = pwd;
	String licenseKeyText;
	if ((licenseKeyText =
			getParameter("license_key")) != null
			&& licenseKeyText.length() > 0)
	{
		licenseKey = licenseKeyText;
		// The seed adds each character code plus 29 for every character of licenseText above a
		// space.
		int seed = 0;
		for (int i=0; i < licenseText.length(); i++)
		{
			if (licenseText.charAt(i) > 32)
				seed = seed +
					((int)licenseText.charAt(i) + 27 + 2);
		}
		if (licenseKey.length() > 0)
		{
			// The key must start with a letter from A to E, otherwise the license is marked
			// invalid.
			switch (licenseKey.charAt(0)) // Insure correct first key
			{
			case 'A': break;
			case 'B': break;
			case 'C': break;
			case 'D': break;
			case 'E': break;
			default: licenseInvalid = true;
			}
			// The expected key is the first letter followed by the decimal of a 16-bit value
			// derived from the seed and the first letter's code. A key whose second character is
			// '@' is also accepted.
			int product = seed * licenseKey.charAt(0);
			seed = product * (product & 0x00ff);
			seed = seed & 0xffff;
			String validKeyText = licenseKey.substring(0, 1) + seed;
			if (licenseKey.charAt(1) == '@' || validKeyText.equals(licenseKey))
			{}
			else licenseInvalid = true;
			// A non-empty key ends demo mode even when it failed the check; licenseInvalid then
			// blocks connect instead.
			demoMode = false;
		}
	}
	// Without a host parameter the host of the page that loaded the applet is used.
	if ((hostName = getParameter("host")) == null)
		hostName = getDocumentBase().getHost();
	String lu;
	if ((lu = getParameter("luname")) != null)
		luName = lu;
	String tn3270e;
	if ((tn3270e = getParameter("tn3270e")) != null)
		tn3270eMode = tn3270e.equals("true");
	String pmrg;
	if ((pmrg = getParameter("margin")) == null) printMargin = 36;
	else printMargin = new Integer(pmrg).intValue();
	// Get EBCDIC code page
	String ebc;
	if ((ebc = getParameter("ebcdic")) == null) ebcdicCodePage = 37;
	else ebcdicCodePage = new Integer(ebc).intValue();
	// Get port to use for connection
	String prt;
	if ((prt = getParameter("port")) == null) portNumber = "23";
	else portNumber = prt;
	String clk; // Double-click mapping
	if ((clk = getParameter("2xclick")) != null)
		doubleClickEnter = clk.equals("true");
	String x32; // 32x80 screen instead of 24x80
	if ((x32 = getParameter("32x80")) != null)
		wide32x80 = x32.equals("true");
	String nodlg;
	if ((nodlg = getParameter("nodialog")) != null)
		noDialog = nodlg.equals("true");
	String num;
	if ((num = getParameter("numeric")) != null) numericMode = num.equals("true");
	String beep;
	if ((beep = getParameter("beep")) != null) beepEnabled = beep.equals("true");

	String offshowF1F12;
	if ((offshowF1F12 = getParameter("show-f1-f12")) != null) showF1F12 = offshowF1F12.equals("true");
	
	String offshowF13F24;
	if ((offshowF13F24 = getParameter("show-f13-f24")) != null) showF13F24 = offshowF13F24.equals("true");
	
	String offshowExtraKeys;
	if ((offshowExtraKeys = getParameter("show-extra")) != null) showExtra = offshowExtraKeys.equals("true");
	
	String offTbar;
	if ((offTbar = getParameter("tool_bar")) != null)
		showToolBar = offTbar.equals("true");
	
	String offMbar;
	if ((offMbar = getParameter("menu_bar")) != null)
		showMenuBar = offMbar.equals("true");
	
	String hidemenu;
	if ((hidemenu = getParameter("hideoptionmenu")) != null) hideOptionMenu = hidemenu.equals("true");
	String hideviewmenu;
	if ((hideviewmenu = getParameter("hideviewmenu")) != null) hideViewMenu = hideviewmenu.equals("true");
	
	String sfx;
	if ((sfx = getParameter("show_fxx")) != null)
		showFxx = sfx.equals("true");

	String ssl;
	if ((ssl = getParameter("ssl")) != null) sslEnabled = ssl.equals("true");
	String hsp;
	if ((hsp = getParameter("hotspots")) != null) hotspotsEnabled = hsp.equals("true");
	String kal;
	if ((kal = getParameter("keepalive")) != null) keepAlive = kal.equals("true");
	String cds;
	if ((cds = getParameter("smallconnectdialog"))!= null) smallConnectDialog = cds.equals("true");

	String neg;
	if ((neg = getParameter("negotiate")) != null)
		negotiate = neg.equals("true");

	String dbg;
	if ((dbg = getParameter("debug")) != null) {
			logEnabled = dbg.equals("true");
	}

	String acn;
	if ((acn = getParameter("autoconnect")) != null) {
		autoConnect = acn.equals("true");
	}

	// Each color parameter must be in "#rrggbb" form; see parseColor.
	String cta; // Color text

	if ((cta = getParameter("color_bg")) != null) bgColor = parseColor(cta);
	if ((cta = getParameter("color_blue")) != null) blueColor = parseColor(cta);
	if ((cta = getParameter("color_green")) != null) greenColor = parseColor(cta);
	if ((cta = getParameter("color_red")) != null) redColor = parseColor(cta);
	if ((cta = getParameter("color_pink")) != null) pinkColor = parseColor(cta);
	if ((cta = getParameter("color_white")) != null) whiteColor = parseColor(cta);
	if ((cta = getParameter("color_yellow")) != null) yellowColor = parseColor(cta);
	if ((cta = getParameter("color_turquise")) != null) turquoiseColor = parseColor(cta);
	if ((cta = getParameter("color_select")) != null) selectColor = parseColor(cta);
	if ((cta = getParameter("color_cursor")) != null) cursorColor = parseColor(cta);

	// Main functions that have to be loaded
	buffer = new ScreenBuffer(); // Setup virtual terminal
	buffer.initialize(this);
	screen = new ScreenBuffer2();
	connection = new TelnetConnection();

	connection.configure(screen, this, negotiate);
	screen.attach(this, buffer); // Connect terminal and screen
	computeFontSize();
	layoutReady = true;

	// Mark all rows as needing to be updated
	markAllRows(false);

	// Read key template information
	try
	{
		// Load default keys
		URL url;
		// Any failure while resolving or reading the map is written onto the terminal screen
		// instead of stopping startup.
		if (keyLayout.equals("default"))
			url = getClass().getResource("keys32");
		else
			url = new URL(getDocumentBase(), keyLayout);
		loadKeymap(url);
	}
	catch (Exception ex)
	{
		screen.writeText("Cannot load keyboard map file >" + keyLayout +
			"< from host. Missing files or access rights problem\n\r");
		repaint();
	}
}
	
/**
* Select the whole screen
*/
public final void selectAll()
{
	selStartCol = 1;
	selStartRow = 1;
	selEndCol = buffer.cols;
	selEndRow = buffer.rows;
	selecting = true;
	requestRepaint();
}

/**
* Copy the current selection into the global clipboard
*/
final void copySelection()
{
	getToolkit();
	try
	{
		// With no active selection the method returns before touching the clipboard or the
		// selection.
		if (!selecting) return;
		int startRow;
		int endRow;
		int startCol;
		int endCol;
		// Normalizes so the start row is at or above the end row, and the start column at or left
		// of the end column.
		if (selStartRow > selEndRow)
		{
			startRow = selEndRow;
			endRow = selStartRow;
			startCol = Math.min(selStartCol, selEndCol);
			endCol = Math.max(selStartCol, selEndCol);
		}
		else
		{
			if (selStartRow < selEndRow)
			{
				startRow = selStartRow;
				endRow = selEndRow;
				startCol = Math.min(selStartCol, selEndCol);
				endCol = Math.max(selStartCol, selEndCol);
			}
			else
			{
				startRow = selStartRow;
				endRow = selStartRow;
				if (selStartCol > selEndCol)
				{
					startCol = selEndCol;
					endCol = selStartCol;
				}
				else
				{
					startCol = selStartCol;
					endCol = selEndCol;
				}
			}
		}
		String selText = "";
		// Every row copies the same column range startCol to endCol.
		for (int i=startRow; i<=endRow; i++)
		{
			for (int j=startCol; j<=endCol; j++)
			{
				int bch = buffer.getCell(i, j) & 0x00ff;
				selText = selText + (char)bch;
			}
			if (i != endRow) selText += ("\n");
		}
		selText += ('\0');
		// Copy to clipboard (includes security checks)
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection ss = new StringSelection(selText);
		clipboard.setContents(ss, null);
	}
	catch (SecurityException ex)
	{
		showWarning("Your browser rejects access to the clipboard");
		return;
	}
	catch (Error ex)
	{
		showWarning("Your browser rejects access to the clipboard");
		return;
	}
	selStartCol = 0;
	selStartRow = 0;
	selEndCol = 0;
	selEndRow = 0;
	selecting = false;
	requestRepaint();
}

/**
* Internal method returns true or false depending if
* there is text in the clipboard.
*/
final boolean clipboardHasText()
{
	Toolkit kit = getToolkit();
	try
	{
		Clipboard clipboard = kit.getSystemClipboard();
		Transferable contents = clipboard.getContents(this);
		if (contents == null) return false;
		String kp =
			(String)contents.getTransferData(DataFlavor.stringFlavor);
		if (kp == null || kp.length() <= 0) return false;
		return true;
	}
	catch (IOException ex) { return false; }
	catch (Exception ex) { return false; }
}

/**
* Copy global clipboard into the current cursor location
*/
final void pasteClipboard()
{
	Toolkit kit = getToolkit();
	try
	{
		Clipboard clipboard = kit.getSystemClipboard();
		Transferable contents = clipboard.getContents(this);
		if (contents == null) {
			showWarning("Clipboard is empty");
			return;
		}

		String kp =
			(String)contents.getTransferData(DataFlavor.stringFlavor);
		for (int i=0; i < kp.length(); i++)
		{
			if (kp.charAt(i) == '\n')
				screen.selectKeySequence(3, ""); // New line
			else if (kp.charAt(i) >= 32)
				screen.typeChar(kp.charAt(i));
		}
		byte buf[] = screen.readOutput();
		if (buf != null && buf.length > 0)
		{
			try
			{
				connection.sendData(buf, buf.length);
			}
			catch (IOException ex)
			{
				screen.writeText("Failed to send data to host.\n\r");
				requestRepaint();
			}
		}
		// The view is refreshed after all characters are typed, so the pasted text shows even if
		// nothing was sent.
		screen.refreshView();
		updateStatus(screen.getColumn(), screen.getRow());
		requestRepaint();
	}
	catch (IOException ex)
	{
		showWarning("Unknown type of data in clipboard (IO Error)");
		return;
	}
	catch (Exception ex)
	{
		showWarning("Unknown type of data in clipboard (IO Error)");
		return;
	}
	catch (Error ex)
	{
		showWarning("Your browser rejects access to the clipboard");
		return;
	}
}

/**
* Mouse actions mapped to the screen buffer (also used for mouse button)
*/
private long mouseToCell(int x, int y)
{
	y -= lineHeight / 2;
	x -= screenPadding + (charWidth / 2);

	int row = (y + 1) / lineHeight + 1;
	int column = (x + 1) / charWidth + 1;
	if (row <= 0) row = 1;
	if (row > 33) row = 33;
	if (column <= 0) column = 1;
	if (column > 80) column = 80;
	return ((long)row << 16) + column;
}

/**
 * Uses the same column rule as mouseToCell but no half-line shift for the row. With lineHeight 20,
 * y = 25 gives (25 + 1)/20 + 1 = row 2; callers subtract one before using the row with the buffer.
 */
private long pointToCell(int x, int y)
{
	int column = (x - (screenPadding + (charWidth / 2)) + 1) / charWidth + 1;
	int row = (y + 1) / lineHeight + 1;
	if (row <= 0) row = 1;
	if (row > 33) row = 33;
	if (column <= 0) column = 1;
	if (column > 80) column = 80;
	return ((long)row << 16) + column;
}

/** Request a repaint and update the status bar */
public final void requestRepaint()
{
	if (!repaintPending)
	{
		repaintPending = true;
		repaint();
	}
	updateStatus(screen.getColumn(), screen.getRow());
}

/**
* Marks whole screen as needing updating
*/
public final void invalidateScreen()
{
	layoutReady = true; // insure rows, columns ready
	for (int i = 1; i <= buffer.rows; i++)
		buffer.dirty[i] = true;
	requestRepaint();
}
	
/**
* Value of a hexadecimal digit, 0 for anything else
*/
private static int hexDigitValue(char h)
{
	if (h >= '0' && h <= '9') return h - '0';
	if (h >= 'A' && h <= 'F') return (h - 'A') + 10;
	if (h >= 'a' && h <= 'f') return (h - 'a') + 10;
	return 0;
}

/** Retrieve color from text */
private Color parseColor(String hex)
{
	int r = 0;
	int g = 0;
	int b = 0;
	int l = hex.length();
	char c = hex.charAt(0);
	if (c == '#' && l == 7)
	{
		r = (hexDigitValue(hex.charAt(1)) << 4) + hexDigitValue(hex.charAt(2));
		g = (hexDigitValue(hex.charAt(3)) << 4) + hexDigitValue(hex.charAt(4));
		b = (hexDigitValue(hex.charAt(5)) << 4) + hexDigitValue(hex.charAt(6));	
	}
	return new Color(r,g,b);
}

/**
* Load function and pf key mapping information
*/
@SuppressWarnings("deprecation")
private void loadKeymap(URL keyUrl)
{
	screen.clearKeyMap(); // insure entries are clean
	DataInputStream is = null;
	try
	{
		is = new DataInputStream(keyUrl.openStream());
		String input;
		while ((input = is.readLine()) != null)
		{
			if (!input.startsWith("#"))
				screen.defineKey(input);
		}
	}
	catch (Exception e)
	{
		screen.writeText("Cannot load keyboard map file >" + keyLayout +
			"< from host. Missing files or access rights problem\n\r");
		repaint();
	}
	finally
	{
		try
		{
			if (is != null) is.close();
		}
		catch (IOException e)
		{
		}
	}
}

public final void appendText(String s)
{
	keyTableText = keyTableText + s;
}

/**
* Trace a block of data stream ofdata transfer
* @param buf
* @param cnt
* @param fromHost
*/
public final void traceData(byte buf[], int cnt, boolean fromHost)
{
	if (buf.length == 0) return;
	if (traceStream == null) try {
		traceStream = new FileOutputStream("trace.txt");
		screen.writeText("All data from host is saved in debug file: trace");
		repaint();
		traceWriter = new OutputStreamWriter(traceStream, "US-ASCII");
	} catch (Exception ex) {
		// Signal failed to write to file trace.txt
		logEnabled = false;
		screen.writeText("Cannot save debug information as to security restrictions");
		repaint();
		return;
	} // endif
	try
	{
		// The header names the direction: the first form for data from the host, "PC" for data
		// sent to it.
		if (fromHost)
			traceWriter.write("IBM 3.0 size " + cnt + "\n");
		else
			traceWriter.write("PC  " + cnt + "\n");
		int col = 0;
		int i = 0;
		for (i=0; i < cnt; i++)
		{
			String s = toHex(buf[i]) + " ";
			traceWriter.write(s);
			col++;
			if (col == 16)
			{
				traceWriter.write("    ");
				for (int j=i-15; j <= i; j++)
				{
					traceWriter.write(screen.toAscii(buf[j] & 0xff));
				}
				col = 0;
				traceWriter.write("\n");
			} 
		} 
		// A short last line is padded by three spaces per missing byte so its text part lines up.
		// With cnt 20, the second line holds 4 bytes followed by 12 pads.
		if (col != 0)
		{
			for (int k=col; k <= 15; k++)
			{
				traceWriter.write("   ");
			}
			traceWriter.write("    ");
			for (int j=i-col; j < i; j++)
			{
				traceWriter.write(screen.toAscii(buf[j] & 0xff));
			}
			traceWriter.write("\n");
		}
		traceWriter.write("\n");
		traceWriter.flush();
	}
	catch (Exception ex)
	{
	}
} 
	
/**
 * Formats the low byte as two lower-case hex digits; for example -1 gives "ff" and 60 gives "3c".
 */
private static String toHex(int k)
{
	char[] c = new char[2];
	k = k & 0xff;
	int j = k >> 4;
	if (j <= 9) c[0] = (char)(j + '0');
	else c[0] = (char)('a' + (j - 10));
	j = k & 0x0f;
	if (j <= 9) c[1] = (char)(j + '0');
	else c[1] = (char)('a' + (j - 10));
	return new String(c);
}

/**
* Close the connection to the server, does not terminate the
* applet.
*/
public void stop()
{
	connected = false;
	closing = true;
	if (worker != null)
	{
		if (worker.isAlive())
		{
			try
			{
				connection.closeSocket();
			}
			catch (IOException ex)
			{
				showWarning("Failed to disconnet");
			}
		}
		try { Thread.sleep(500); } catch (InterruptedException e) { }
		updateTitle(false);
	}
}

/**
* Receive thread used to receive data from host. A separate worker
* thread is used for the receive operation and the requestRepaint()
* mechanism has the main thread update the screen.
*/
public void run()
{
	connecting = true;
	connectAttempts = 0;
	connection.connect(hostName, portNumber, sslEnabled);
	while (worker != null)
	{
		try
		{
			boolean ready = false;
			// Polls every 20 ms until the connection reports isConnected or isDisconnected. Only the
			// first of these sets connected and starts the read loop.
			while (true)
			{
				if (connection.isConnected())
				{
					connected = true; // We have made a connection	
					connecting = false;
					ready = true;
					break;
				}
				try
				{
					Thread.sleep(20);
				}
				catch (InterruptedException exx)
				{
				}
				if (connection.isDisconnected()) break;
			}
			if (ready)
			{
				// Read while connection is active
				if (sslEnabled) connection.readUntilTimeout();
				else connection.readAvailable();
				byte b[] = connection.readData();
				if (b == null || b.length <= 0)
				{
					try
					{
						Thread.sleep(20);
					}
					catch (InterruptedException exx)
					{
					}
					continue;
				}
				int n = b.length;
				byte c[] = null;

				if (!tn3270eActive)
				{
					c = new byte[n];
					for (int i=0; i < n; i++) c[i] = b[i];
				}
				else
				{
					// A 3270 data header (type 0) whose response flag is 2 asks for an answer. The
					// reply is a positive response header that echoes the two sequence bytes,
					// doubling any 0xff as telnet requires, followed by 0x00 and IAC EOR. For
					// sequence 00 05 it is 02 00 00 00 05 00 ff ef, 8 bytes.
					if (n >= 5 && b[0] == 0 && b[2] == 2)
					{
						int ex = 0;
						int ex1 = 0;
						if (b[3] == (byte)0xff) ex = 1;
						if (b[4] == (byte)0xff) ex1 = 1;
						byte bd[] = new byte[8 + ex + ex1];
						int i = 0;
						bd[i++] = 0x02;
						bd[i++] = 0x00;
						bd[i++] = 0x00;
						bd[i++] = b[3]; 
						if (ex == 1) bd[i++] = (byte)0xff;
						bd[i++] = b[4];
						if (ex1 == 1) bd[i++] = (byte)0xff;
						bd[i++] = 0x00;
						bd[i++] = (byte)0xff;
						bd[i++] = (byte)0xef;
						if (connected) connection.sendRaw(bd, i);
						
					}
					if (b[0] == 0)
					{
						sscpLuData = false;
					}
					// Type 0 blocks lose their 5-byte header and go on to the screen model. Type 5
					// blocks with a payload, and type 7 blocks, are written straight to the
					// screen. Every other type is dropped.
					if (n >= 5 && b[0] == 0)
					{
						c = new byte[n - 5];
						for (int i=0; i < n - 5; i++) c[i] = b[i + 5];
						n = n - 5;
					}
					else
					if (b[0] == 0x05 && n > 5)
					{
						byte bb[] = new byte[n - 5];
						for (int i=0; i < n - 5; i++) bb[i] = b[i + 5];
						screen.writeBytes(bb, n - 5);
						c = null;
					}
					else
					{
						if (b[0] == 7)
						{
							sscpLuData = true;
							if (n > 5)
							{
								byte bb[] = new byte[n - 5];
								for (int i=0; i < n - 5; i++) bb[i] = b[i + 5];
								screen.writeBytes(bb, n - 5);
							}
						}
						c = null;
					}
				}
				
				// A type 0 block carrying only the header leaves nothing to process.
				if (n == 0) c = null;
				
				if (c != null)
				{
					// All gathered data may be presented with a single signal
					String s = new String(c, 0);
					if (selecting)
					{
						// Drop the selection when new data arrives
						selecting = false;
						invalidateScreen();
					}

					// Outside binary mode the data is shown as plain text; in binary mode it is
					// parsed as 3270 data, and a true result means a reply is waiting in
					// readOutput.
					if (!connection.binaryMode)
					{
						screen.writeText(s); // Add the contents to the screen
					}
					else
					{
						if (screen.processInput(s)) // Process the protocol or screen information
						{
							byte buf[] = screen.readOutput();
							if (buf != null && buf.length > 0)
							{
								try
								{
									connection.sendData(buf, buf.length);
								}
								catch (IOException ex)
								{
									showWarning("Failed to send data to host.");
								}
							}
						}
						// Automatic login once the host has sent a screen
						if (userName != null && userName.length() > 0) {
							// loginSent marks the automatic login as done. connect resets it, so the
							// login is sent at most once per connection, on the first received
							// block longer than 10 characters. password may still be null here.
							if (!loginSent && s.length() > 10) {
								loginSent = true;
								screen.typeFields(userName, password);
								byte buf[] = screen.readOutput();
								if (buf != null && buf.length > 0)
								{
									try
									{
										connection.sendData(buf, buf.length);
									}
									catch (IOException ex)
									{
										showWarning("Failed to send data to host.");
									}
								}
							}
						}
					}
				}

				// The status bar is refreshed after every block, and a repaint is requested only
				// when none is pending.
				updateStatus(screen.getColumn(), screen.getRow());
				if (!repaintPending)
				{
					repaintPending = true;
					repaint();
				}
				continue;
			}
			// When isLookupFailed is true, the failure is reported as a failed name lookup rather than
			// a refused connection.
			if (connection.isLookupFailed())
				showWarning("DNS name lookup for name : "+hostName+" has failed. Wrong spelling?");
			else {
				showWarning("Failed to connect: " + hostName + ":" + portNumber + " "+connection.errorMessage);
			}
			// Reaching this point means the poll saw a disconnect before a connection, so the
			// thread ends here.
			connected = false;
			connecting = false;
			return;
			
		}
		catch (Exception e)
		{
			try {
				System.out.println("exception in run" + e);
				connection.closeSocket();
				connected = false;
				// A disconnect the user asked for has set closing, so no warning appears for it.
				if (!closing) showWarning("Connection has been closed");
			}
			catch (IOException ex)
			{
				showWarning("Connection has been closed with error(s)");
			}
			updateTitle(false);
			worker.stop(); // This is the end of the the thread
		}
	}
}

/**
 * Sets focused and requests a repaint.
 */
final void markFocused()
{
	focused = true; // The cursor shows and a mouse press can start a selection
	requestRepaint();
}


/**
* Request a repaint after a change of the connection state
*/
private synchronized void updateTitle(boolean isConnect)
{
	String host;
	if (isConnect)
	{
		host = " Mocha tn3270 - " + hostName;
	}
	else host = " Mocha tn3270";
	requestRepaint();
}

/**
* Popup a warning message that must be acknowledged
* @param msg
*/
final void showWarning(String msg)
{
	Frame frame;
	Container p = getParent();
	while (!(p instanceof Frame))
	{
		p = p.getParent();
	}
	frame = (Frame)p;
	MessageDialog m = new MessageDialog(frame, "Warning", msg);
	m.setVisible(true);
	requestFocusInWindow();
}

	
/**
* Main engine routine - make a connection to the 3270 host
* @param host - IP address or DNS name of 3270 host.
* @param port - TCP Port number of 3270 host (default 23)
*/
public final void connect(String host, String port)
{
	statusText = null;
	tn3270eActive = false;
	sessionFlag = false;
	sscpLuData = false;
	connectFlag = false;
	loginSent = false;
	closing = false;
	// Dummy validation step to make sure this is a proper number
	new Integer(port).intValue();
	connection.reset(); // be sure we are disconnected
	screen.attach(this, buffer); // attach buffer and screen
	switch (ebcdicCodePage)
	{
		case 37: screen.loadCodePage(ScreenBuffer2.codePage37); break; 
		case 273: screen.loadCodePage(ScreenBuffer2.codePage273); break;
		case 274: screen.loadCodePage(ScreenBuffer2.codePage274); break;
		case 277: screen.loadCodePage(ScreenBuffer2.codePage277); break;
		case 278: screen.loadCodePage(ScreenBuffer2.codePage278); break;
		case 280: screen.loadCodePage(ScreenBuffer2.codePage280); break;
		case 284: screen.loadCodePage(ScreenBuffer2.codePage284); break;
		case 285: screen.loadCodePage(ScreenBuffer2.codePage285); break;
		case 297: screen.loadCodePage(ScreenBuffer2.codePage297); break;
		default:  screen.loadCodePage(ScreenBuffer2.codePage37); break;
	} 

	demoCountdown = demoSeconds;
	hostName = host;
	portNumber = port;
		
	// Double check the license key
	if (licenseInvalid) {
		showWarning("License name/key pair is not valid!");
		return;
	}
	if (hostName == null) {
		showWarning("Missing the server address, cannot make a connection to nothing!");
		return;
	}

	// A new thread is created for every call, and the worker field always refers to the latest
	// one.
	worker = new Thread(this); // Start the main thread
	worker.setPriority(Thread.MIN_PRIORITY); // Lowest priority
	worker.start();
	updateTitle(true);
}
	
/**
 * Uses the same upward size search as computeFontSize, but leaves room for 12 extra columns and 8
 * extra rows of margin. It then spreads spare page height over the lines. With height 720, 24 rows
 * and a 12-point line, 32 lines use 384 points and the remaining 336 add 10 to each line, giving
 * 22.
 */
private void computeSmallFont(int w, int h)
{
	int fontSize = 1;
	boolean still = true;
	int bestFontSize = -1;
	int screenWidth = w;
	int screenHeight = h;
	while (still)
	{
		fontSize++;
		printFont = new Font(fontName, parseFontStyle(fontStyle), fontSize);
		FontMetrics metrics = getFontMetrics(printFont);
		if (metrics != null)
		{
			printCharWidth = metrics.charWidth('H');
			printLineHeight = metrics.getHeight();
			if (printCharWidth * (12 + buffer.cols) > screenWidth)
			{
				still = false;
			}
			else if (printLineHeight * (8 + buffer.rows) > screenHeight)
			{
				still = false;
			}
			if (still)
			{
				bestFontSize = fontSize;
			}
		}
		if (fontSize > 50) fontSize = 1;
	}
	if (bestFontSize != -1) fontSize = bestFontSize;
	else fontSize--;

	printFont = new Font(fontName, parseFontStyle(fontStyle), fontSize);
	FontMetrics metrics = getFontMetrics(printFont);
	printCharWidth = metrics.charWidth('H');
	printLineHeight = metrics.getHeight();
	int extra = screenHeight - printLineHeight * (8 + buffer.rows);
	printLineHeight = printLineHeight + extra / (8 + buffer.rows);
}
	
/**
 * Shows the page setup dialog; cancelling it returns the same PageFormat object and skips
 * printing. The code then applies printMargin on all sides and fits the print font to the chosen
 * page before starting the job. A refused printer or any other failure becomes a warning.
 */
private void printPage()
{
	Container p = getParent();
	while (!(p instanceof Frame))
	{
		p = p.getParent();
	}
	getToolkit();
	try
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		PageFormat paperSize = job.defaultPage();
		PageFormat pf = job.pageDialog(paperSize);
		if (pf == paperSize) return;
		job.setJobName("tn3270");
		// Margins are taken from the paper itself, so the chosen paper size keeps its dimensions.
		Paper paper = pf.getPaper();
		// Margins are in points (72 per inch). Example: a 612 x 792 paper with margin 36 leaves a
		// 540 x 720 area.
		paper.setImageableArea(printMargin, printMargin,
			paper.getWidth() - printMargin * 2.0,
			paper.getHeight() - printMargin * 2.0);
		pf.setPaper(paper);
		// TerminalPrinter receives this object and the adjusted page format for the job.
		job.setPrintable(new TerminalPrinter(this), pf);
	
		System.out.println("print " + pf.getWidth() + "  " + pf.getHeight() +
			" orientation= " + pf.getOrientation() +" " + PageFormat.LANDSCAPE);
		// The page format's width and height already follow the orientation, as the printed page does.
		computeSmallFont((int)pf.getWidth(), (int)pf.getHeight());
		
		try
		{
			job.print();
		}
		catch (PrinterException ex)
		{
			showWarning("Print job failed : " + ex);
			return;
		}
	} catch (Exception ex)
	{
		showWarning("Your browser rejects access to the printer");
		return;
	}
	catch (Error err)
	{
		showWarning("Your browser rejects access to the printer(2) ");
		return;
	}
}
	
}
