/*
 * Opens the terminal through Harness with a host and port but no autoconnect. It checks the five
 * menus in order, that the frame, toolbar and root panel are showing, and the offline status; the
 * finally block closes the harness even when an assertion fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theAppletStartedByItsHostShowsItsWindow() throws Exception
	{
		Harness h = new Harness("host=127.0.0.1", "port=3270");
		try
		{
			JMenuBar bar = h.terminal.getJMenuBar();
			List<String> menus = new ArrayList<>();
			for (int i = 0; i < bar.getMenuCount(); i++) menus.add(bar.getMenu(i).getText());
			assertEquals(List.of("File", "Edit", "View", "Options", "Help"), menus);
			assertTrue(h.frame.isShowing());
			assertTrue(Harness.find(h.frame, JToolBar.class).get(0).isShowing());
			assertTrue(h.terminal.rootPanel.isShowing());
			assertEquals("offline", h.status(4));
		}
		finally
		{
			h.close();
		}
	}
}
