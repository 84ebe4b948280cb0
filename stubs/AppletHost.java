/*
 * Stand-in for the applet host (the browser plug-in or applet viewer that loads tn3270), which no
 * registry serves for this JDK. It does the host's part and no more: the name=value arguments are
 * the applet's parameters, the current folder is its document and code base, and the applet is
 * put in a frame, initialised and started, and stopped when the frame closes.
 *
 *   java -cp target/classes stubs/AppletHost.java host=127.0.0.1 port=3270
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings("removal")
public final class AppletHost implements AppletStub
{
	private final Map<String, String> parameters = new HashMap<>();
	private final URL base;

	private AppletHost(String[] args) throws MalformedURLException
	{
		for (String arg : args)
		{
			int eq = arg.indexOf('=');
			if (eq > 0) parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		base = new File(".").getAbsoluteFile().toURI().toURL();
	}

	/**
	 * Creates the applet in a frame, then calls init() and start(); closing the frame calls stop().
	 */
	public static tn3270 open(String... args) throws Exception
	{
		tn3270 applet = new tn3270();
		applet.setStub(new AppletHost(args));
		JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new JFrame("tn3270");
			frame[0].setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame[0].add(applet);
			frame[0].setSize(1000, 700);
			frame[0].setVisible(true);
		});
		frame[0].addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e)
			{
				applet.stop();
			}
		});
		applet.init();
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws Exception
	{
		JFrame frame = (JFrame)SwingUtilities.getWindowAncestor(open(args));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public URL getDocumentBase()
	{
		return base;
	}

	@Override
	public URL getCodeBase()
	{
		return base;
	}

	@Override
	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	@Override
	public AppletContext getAppletContext()
	{
		return null;
	}

	@Override
	public void appletResize(int width, int height)
	{
	}
}
