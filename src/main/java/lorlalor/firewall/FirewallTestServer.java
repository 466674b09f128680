/*
 * Runs one test listener, TCP or UDP, on one port on its own thread until it is killed or its
 * deadline passes. start binds first: it tries the requested address, then the configured server
 * address, then the wildcard, and only then launches the receive loop. Accepted TCP connections
 * become echo clients that a watchdog tracks. Each UDP packet is echoed at once, and its sender is
 * queued so a second "test" packet can follow after a delay the packet asks for. Nothing here runs
 * on a timer: sendTimeoutPackets and doTimeout act only when called, and extendTimeout moves the
 * listener's deadline later.
 */
package lorlalor.firewall;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import myspeedserver.server.Boot;
import myspeedserver.server.INI;
import myspeedserver.server.Util;

public class FirewallTestServer implements Runnable
{
	private firewall m_firewall;
	private String m_requestedIp;
	private int m_nPort;
	private boolean m_bTCP;
	private Thread m_thread;
	private boolean m_bRun;
	private long m_lTimeoutTime;
	private ServerSocket m_sockTCP;
	private DatagramSocket m_sockUDP;
	private FirewallTestClientWatchdog m_watchdog;
	private long m_lThreadTimeout;
	private Vector m_addresses;
	private Hashtable m_timeouts;

	public FirewallTestServer(firewall pthis, String ip, int port, boolean bTCP, long lThreadTimeout)
	{
		m_firewall = pthis;
		m_requestedIp = ip;
		m_nPort = port;
		m_bTCP = bTCP;
		m_lThreadTimeout = lThreadTimeout;

		m_addresses = new Vector();
		m_timeouts = new Hashtable();
	}

	public String myKey()
	{
		return m_requestedIp + "/" + m_nPort + "/" + m_bTCP;
	}

	/**
	 * Sends the follow-up packet to each queued sender whose deadline has passed, dequeues it and
	 * drops its token's timeout entry; returns how many were sent, or zero when the listener is
	 * not running.
	 */
	public synchronized int sendTimeoutPackets()
	{
		int count = 0;
		if (m_thread == null)
			return count;

		if (m_addresses.size() > 0)
		{
			// Due entries are collected first so that removing them from m_addresses does not
			// disturb the enumeration over it.
			Vector v = new Vector();
			Enumeration e = m_addresses.elements();

			long now = System.currentTimeMillis();
			while (e.hasMoreElements())
			{
				FirewallAddressObject fao = (FirewallAddressObject)e.nextElement();
				if (now >= fao.m_timeout)
					v.addElement(fao);
			}

			if (v.size() > 0)
			{
				e = v.elements();
				while (e.hasMoreElements())
				{
					FirewallAddressObject fao = (FirewallAddressObject)e.nextElement();
					count++;
					sendPacket(fao);
					m_addresses.removeElement(fao);
					if (fao.m_token != -1)
						m_timeouts.remove("" + fao.m_token);
				}
			}
		}
		return count;
	}

	private void sendPacket(FirewallAddressObject fao)
	{
		// Reply text, e.g. packet 3 with token 42 gives "test,3,42".
		String s = "test," + fao.m_sockUDPPackNum + "," + fao.m_token;
		DatagramPacket dg = new DatagramPacket(s.getBytes(), s.length(), fao.m_sockUDPAddress, fao.m_sockUDPPort);
		try
		{
			m_sockUDP.send(dg);
		}
		catch (Exception e)
		{
			Boot.appLog("FirewallTestServer port " + m_nPort + " sendPacket exception:" + e.getMessage());
		}
	}

	/**
	 * Closing the sockets unblocks accept or receive in the run loop; before the UDP socket
	 * closes, every queued sender gets its follow-up packet now, whatever its deadline.
	 */
	public synchronized void kill()
	{
		if (m_thread != null)
		{
			m_bRun = false;
			if (m_sockTCP != null)
				try  { m_sockTCP.close(); } catch (Exception e) { }
			if (m_sockUDP != null)
			{
				int sz = m_addresses.size();
				if (sz > 0)
				{
					for (int i = 0; i < sz; i++)
						sendPacket((FirewallAddressObject)m_addresses.get(i));
				}
				try  { m_sockUDP.close(); } catch (Exception e) { }
			}
			try { m_thread.interrupt(); } catch (Exception e) { }
			try { m_thread.join(2000); } catch (Exception e) { }
			m_thread = null;
		}
	}

	public void clientUp(FirewallTestTCPClient client)
	{
		if (m_watchdog != null)
			m_watchdog.add(client);
	}

	public void clientDown(FirewallTestTCPClient client)
	{
		if (m_watchdog != null)
			m_watchdog.remove(client);
	}

	public void reconfigure()
	{
	}

	public boolean start()
	{
		if (!bind())
			return false;

		m_watchdog = new FirewallTestClientWatchdog();

		m_bRun = true; // before the thread starts, get it ready to rock
		// The deadline doTimeout checks; extendTimeout can push it later.
		m_lTimeoutTime = System.currentTimeMillis() + m_lThreadTimeout;

		m_thread = new Thread(this,
			"MSS-ServicesServer(" + m_requestedIp + ":" + m_nPort + (m_bTCP ? "TCP" : "UDP") + ")");
		m_thread.start();
		return true;
	}

	private boolean bind()
	{
		String reqIP = mapValidIP(m_requestedIp);
		String servIP = mapValidIP(INI.getServerAddress());

		// only TCP: if the port is already taken on any/all, treat it as bound
		if (m_firewall.canHijackAnyAll() && m_bTCP)
		{
			ServerSocket sock = null;
			try
			{
				// Binding the wildcard port succeeds only if nothing holds it; failure is taken as
				// the port already being served and returns true without opening m_sockTCP, so the
				// thread started afterward finds no socket and exits at once.
				sock = new ServerSocket(m_nPort);
			}
			catch (Exception e)
			{
				return true;
			}
			finally
			{
				try { sock.close(); } catch (Exception e) { }
			}
		}

		if (reqIP != null)
		{
			if (doBind(reqIP))
				return true;
		}

		if (servIP != null)
		{
			if (doBind(servIP))
				return true;
		}

		if (doBind(null))
			return true;


		return false;
	}

	private static String mapValidIP(String ip)
	{
		return (ip != null && !ip.equals("0.0.0.0") && !ip.equals("any/all") ? ip : null);
	}

	/**
	 * Opens the socket on the given address, or on all addresses when ip is null or a wildcard
	 * form; TCP gets a backlog of 500, and any failure, such as the port being in use or the host
	 * not resolving, returns false.
	 */
	private boolean doBind(String ip)
	{
		try
		{
			InetAddress addr = null;
			if (ip != null && !ip.equals("0.0.0.0") && !ip.equals("any/all"))
				addr = InetAddress.getByName(ip);

			if (m_bTCP)
				m_sockTCP = new ServerSocket(m_nPort, 500, addr);
			else
				m_sockUDP = new DatagramSocket(m_nPort, addr);
		}
		catch (Exception x)
		{
			return false;
		}
		return true;
	}

	/**
	 * Kills the listener once the current time is past m_lTimeoutTime and reports whether it did.
	 */
	public boolean doTimeout()
	{
		if (System.currentTimeMillis() > m_lTimeoutTime)
		{
			kill();
			return true;
		}
		return false;
	}

	/**
	 * Stores this token's deadline and returns the latest deadline of all tokens, so one short
	 * request can't cut off a longer one; the first token uses m_lThreadTimeout instead of
	 * thistimeout. Example: with an entry at now+9000 and thistimeout 3000, the new entry is
	 * now+5000 and the result is now+9000.
	 */
	private long getLatestTimeout(int token, long thistimeout)
	{
		if (m_timeouts.size() != 0)
		{
			long lmax = (System.currentTimeMillis() + thistimeout + 2000); // two seconds grace period :)
			m_timeouts.put("" + token, Long.valueOf(lmax));

			Enumeration enu = m_timeouts.keys();
			while (enu.hasMoreElements())
			{
				String key = (String)enu.nextElement();
				Long lv = (Long)m_timeouts.get(key);
				lmax = Math.max(lmax, lv.longValue());
			}
			return lmax;
		}
		long lmax = (System.currentTimeMillis() + m_lThreadTimeout + 2000); // two seconds grace period :)
		m_timeouts.put("" + token, Long.valueOf(lmax));
		return lmax;
	}

	public void extendTimeout(int token, long thistimeout)
	{
		m_lTimeoutTime = getLatestTimeout(token, thistimeout);
	}

	private void doTCPAcceptAndDiscard()
	{
		Socket sockChild = null;

		try
		{
			sockChild = m_sockTCP.accept();
			new FirewallTestTCPClient(m_firewall, this, sockChild);
		}
		catch (Exception e)
		{
			if (!(e instanceof SocketException))
				Boot.appLog("FirewallTestServer tcp port " + m_nPort + " error in Firewall test: " + e);
		}
	}

	private void doUDPAcceptAndDiscard()
	{
		try
		{
			// 65536 bytes holds the largest possible UDP payload.
			DatagramPacket dgIn = new DatagramPacket(new byte[65536], 65536);

			m_sockUDP.receive(dgIn);
			// echo the packet back, remembering the sender
			// 1..4 = "test"
			// 5.. = packet number, token, timeout
			String s = new String(dgIn.getData(), dgIn.getOffset(), dgIn.getLength());
			if (s.length() > 4)
			{
				FirewallAddressObject fao = new FirewallAddressObject();

				fao.m_sockUDPAddress = dgIn.getAddress();
				fao.m_sockUDPPort = dgIn.getPort();

				// Skips the four-character prefix; "test,7,42,3000" gives packet 7, token 42 and a
				// follow-up due 3000 ms from now. A missing field throws, and the packet is then
				// neither queued nor echoed.
				StringTokenizer t = new StringTokenizer(s.substring(4), ",");
				fao.m_sockUDPPackNum = Util.parseInt(t.nextToken(), 0);
				fao.m_token = Util.parseInt(t.nextToken(), 0);
				fao.m_timeout = (System.currentTimeMillis() + Util.parseInt(t.nextToken(), 0));
				m_addresses.addElement(fao);
			}
			// A received packet keeps its source address and port, so sending it back echoes to
			// the sender; packets of four characters or fewer are echoed without being queued.
			m_sockUDP.send(dgIn);
		}
		catch (Exception e)
		{
		}
	}

	public void run()
	{
		try
		{
			// Ends when the listener is killed or when the socket for this protocol was never
			// opened.
			while (m_bRun && ((m_bTCP && m_sockTCP != null) || ((!m_bTCP) && m_sockUDP != null)))
			{
				if (m_bTCP)
					doTCPAcceptAndDiscard();
				else
					doUDPAcceptAndDiscard();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// However the loop ends, the listener unregisters itself from the firewall.
			m_thread = null;
			m_firewall.removeServer(this);
		}
	}
}
