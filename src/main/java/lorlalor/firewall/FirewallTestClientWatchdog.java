/*
 * Checks registered TCP echo clients once a second so each can close itself after too long without
 * data. The first add starts a single background thread, and that thread runs while clients
 * remain. When its loop ends, the finally block starts a new thread if the watchdog is still
 * running and clients were added in the meantime.
 */
package lorlalor.firewall;

import java.util.Enumeration;
import java.util.Vector;

public class FirewallTestClientWatchdog implements Runnable
{
	private Thread m_thread;
	private boolean m_bRun;

	private Vector m_clients;

	public FirewallTestClientWatchdog()
	{
		m_clients = new Vector();
	}

	public void add(FirewallTestTCPClient client)
	{
		m_clients.addElement(client);
		// start() creates a thread only when none exists, so later adds reuse the running one.
		start();
	}

	public void remove(FirewallTestTCPClient client)
	{
		m_clients.remove(client);
	}

	private synchronized void start()
	{
		if (m_thread == null)
		{
			m_bRun = true;
			m_thread = new Thread(this, "MSS-FirewallTestClientWatchdog");
			m_thread.start();
		}
	}

	public void kill()
	{
		m_bRun = false;

		// The interrupt cuts the one-second sleep short, and the join waits at most two seconds.
		try { m_thread.interrupt(); } catch (Exception e) { }
		try { m_thread.join(2000); } catch (Exception e) { }

		m_thread = null;
	}

	public void run()
	{
		try
		{
			while (m_bRun && m_clients.size() > 0)
			{
				Enumeration e = m_clients.elements();
				while (m_bRun && e.hasMoreElements())
				{
					try
					{
						FirewallTestTCPClient client = (FirewallTestTCPClient)e.nextElement();
						client.poke();
					}
					catch (Exception x)
					{
					}
				}

				try { Thread.sleep(1000); } catch (Exception x) { }
			}
		}
		finally
		{
			m_thread = null;
			if (m_bRun && m_clients.size() > 0)
				start();
		}
	}
}
