import java.io.IOException;

// timer loop for blinking, keepalive, demo time limit and button states
final class BlinkTimerThread extends Thread
{
	private tn3270 terminal;
	private int blinkCounter = 0;
	private int blinkInterval = 500;

	public BlinkTimerThread(tn3270 terminal, int milliSec)
	{
		this.terminal = terminal;
		blinkInterval = milliSec;
		// A daemon thread, so this endless loop never keeps the JVM alive.
		this.setDaemon(true);
	}
	@Override
	public final void run()
	{
		// Each pass sleeps 500 ms and flips blinkHidden. An interrupt only cuts the sleep short; the
		// loop never ends.
		while (true)
		{
			try
			{
				sleep(blinkInterval);
			}
			catch (InterruptedException err)
			{
			}
			// flip visibility
			if (terminal.blinkHidden)
			{
				terminal.blinkHidden = false;
			}
			else
			{
				terminal.blinkHidden = true;
			}
			if (terminal.connected)
			{
				boolean blinking = terminal.buffer.markAttributedRows();
				if (blinking)
				{
					terminal.requestRepaint();
				}
			}
			if (terminal.connected && terminal.keepAlive)
			{
				blinkCounter++;
				// A keepalive is sent every 21 passes, about every 10.5 seconds while connected.
				if (blinkCounter > 20)
				{
					blinkCounter = 0;
					if (terminal.connection != null)
					{
						terminal.connection.sendNop();
					}
				}
			}
			if (terminal.connecting)
			{
				terminal.connectAttempts++;
				terminal.updateStatus(0, 0);
			}
			if (terminal.demoMode)
			{
				if (terminal.connected)
				{
					if (terminal.blinkHidden)
					{
						// The countdown drops only on passes where blinkHidden is true, every other
						// pass, so it falls once per second to match demoSeconds.
						terminal.demoCountdown--;
					}
					if (terminal.demoCountdown <= 0)
					{
						terminal.closing = true;
						try
						{
							terminal.connection.disconnect();
							terminal.connected = false;
						}
						catch (IOException err)
						{
						}
						// connected is cleared even when disconnect throws.
						terminal.connected = false;
						terminal.showWarning("Without a license, a session must close after " + terminal.demoSeconds + " seconds");
					}
					terminal.updateStatus(0, 0);
				}
			}
			// Button and menu states are refreshed on every pass, connected or not.
			terminal.copyButton.setEnabled(terminal.selecting);
			terminal.pasteButton.setEnabled(terminal.clipboardHasText());
			terminal.connectButton.setEnabled(!terminal.connected);
			terminal.disconnectButton.setEnabled(terminal.connected);
			terminal.connectMenuItem.setEnabled(!terminal.connected);
			terminal.disconnectMenuItem.setEnabled(terminal.connected);
			terminal.copyMenuItem.setEnabled(terminal.selecting);
			terminal.pasteMenuItem.setEnabled(terminal.clipboardHasText());
		}
	}
}
