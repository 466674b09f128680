/*
 * Echoes every byte read on one accepted TCP connection back to the peer, running as a task on the
 * firewall's thread pool. The constructor registers with the server's watchdog and sets a
 * ten-second deadline; each read moves that deadline on, and the watchdog's poke kills the client
 * once it passes. The connection ends on end of stream or on any read or write error, including
 * two seconds without data, and then closes and deregisters.
 */
package lorlalor.firewall;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.RejectedExecutionException;

import myspeedserver.server.Boot;

public class FirewallTestTCPClient implements Runnable
{
	private long m_lTimeout;
	private Thread m_thread;
	private boolean m_bRun;
	private FirewallTestServer m_server;
	private Socket m_socket;

	public FirewallTestTCPClient(firewall pthis, FirewallTestServer server, Socket socket)
	{
		m_server = server;
		m_socket = socket;
		m_server.clientUp(this);

		m_bRun = true;
		m_lTimeout = (System.currentTimeMillis() + 10000);

		try
		{
			// If the pool rejects the task, the socket is not served here, and the client stays
			// registered until a poke after its deadline kills it.
			pthis.getThreadPool().execute(this);
		}
		catch (RejectedExecutionException rex)
		{
			Boot.appLog("Firewall: Unable to process request from " + socket.getInetAddress().getHostAddress() + " - server is too busy. Connection rejected.", 3201, 10);
		}
	}

	public void poke()
	{
		if (System.currentTimeMillis() > m_lTimeout)
		{
			kill();
		}
	}

	public void kill()
	{
		m_bRun = false;
		try { m_thread.interrupt(); } catch (Exception e) { }
		m_server.clientDown(this);
	}

	public void run()
	{
		m_thread = Thread.currentThread();

		InputStream is = null;
		OutputStream os = null;
		long t0 = System.currentTimeMillis();
		String pref = "FTC(" + Integer.toString(hashCode() & 0xFF, 16) + ") | ";
		try
		{
			m_socket.setSoLinger(true, 2);

			m_socket.setSoTimeout(2000);

			is = m_socket.getInputStream();
			os = m_socket.getOutputStream();

			byte[] b = new byte[65536];
			while (m_bRun)
			{
				int r = is.read(b);

				m_lTimeout = (System.currentTimeMillis() + 10000); // always extend!

				if (r < 0)
				{
					return;
				}
				os.write(b, 0, r);
				os.flush();
			}
		}
		catch (Exception e)
		{
			if (!(e instanceof SocketException))
				Boot.appLog(pref + (System.currentTimeMillis() - t0) + " | err=" + e.getMessage(), 3202, 10);
		}
		finally
		{
			try { m_socket.close(); } catch (Exception e) { }
			try { is.close(); } catch (Exception e) { }
			try { os.close(); } catch (Exception e) { }
			m_server.clientDown(this);
		}
	}
}
