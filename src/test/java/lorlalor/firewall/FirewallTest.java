/*
 * Runs the firewall plug-in over loopback. Each test builds a fresh plug-in and enables it with a
 * cached pool, starts it, then configures TCP ports 10101-10105 and 10110, UDP port 10120 and a
 * 20000 thread timeout. Port requests go through getHttpResponse on "/openport" with key=value
 * query pairs. Tear-down stops the plug-in before the pool.
 */
package lorlalor.firewall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import myspeedserver.server.DetailFile;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.MySpeedClient;

public class FirewallTest
{
	private ExecutorService m_pool;
	private firewall m_firewall;

	@Before
	public void setUp()
	{
		m_pool = Executors.newCachedThreadPool();
		m_firewall = new firewall();
		// enable runs before startup so that startup and later port threads have the pool.
		m_firewall.enable(m_pool);
		m_firewall.startup();
		// "10101-10105, 10110" mixes a range and a single port with a space, permitting 10101 to
		// 10105 and 10110.
		m_firewall.setServerConfig(new KeyValueLine("allowfirewalltest=yes", "firewalltcpports=10101-10105, 10110", "firewalludpports=10120", "firewallthreadtimeout=20000"));
	}

	@After
	public void tearDown()
	{
		// Shutting the plug-in down first lets it close its own sockets; shutdownNow then
		// interrupts whatever tasks remain.
		m_firewall.shutdown();
		m_pool.shutdownNow();
	}

	private String openPort(String... query)
	{
		// Uses a fresh client, empty cookie vectors and first=true, and keeps only the body.
		return m_firewall.getHttpResponse(new MySpeedClient(), "/openport", new KeyValueLine(query), new Vector(), new Vector(), true).getBody();
	}

	@Test
	public void settingsComeBack()
	{
		// Row 0 holds names and row 1 holds values; allowfirewalltest=yes comes back as "checked".
		assertArrayEquals(new String[][] {{"ALLOWFIREWALLTESTCHECKED", "FIREWALLTCPPORTS", "FIREWALLUDPPORTS", "FIREWALLTHREADTIMEOUT"}, {"checked", "10101-10105, 10110", "10120", "20000"}}, m_firewall.getServerConfig());
		assertArrayEquals(new Object[][] {{"firewall.tcpports", "firewall.udpports"}, {"10101-10105, 10110", "10120"}}, m_firewall.getMSSOptions());

		m_firewall.setServerConfig(new KeyValueLine("allowfirewalltest=no"));
		// The checkbox and both port lists clear, but the timeout keeps 20000 even though this
		// config omits it.
		assertArrayEquals(new String[] {"", "", "", "20000"}, m_firewall.getServerConfig()[1]);
	}

	@Test
	public void openPortOnlyWithinPermittedPorts() throws Exception
	{
		String refused = "status=error\nerror=NOTPERMITTED";
		// 10106 is just past the range, 0 and 65536 fall outside valid ports, and 10101 is listed
		// only for TCP.
		assertEquals(refused, openPort("ip=127.0.0.1", "port=10106"));
		assertEquals(refused, openPort("ip=127.0.0.1", "port=0"));
		assertEquals(refused, openPort("ip=127.0.0.1", "port=65536"));
		assertEquals(refused, openPort("ip=127.0.0.1", "port=10101", "prot=udp"));
		// No prot key is given, so the permitted TCP port 10110 opens.
		assertEquals("status=ok", openPort("ip=127.0.0.1", "port=10110", "tok=1"));
		assertEquals("status=ok", openPort("ip=127.0.0.1", "port=10103", "tok=1"));
		// Holding 10120 here makes the plug-in's own bind fail, so the answer is BINDERR, not
		// NOTPERMITTED.
		try (DatagramSocket taken = new DatagramSocket(10120))
		{
			assertEquals("status=error\nerror=BINDERR", openPort("ip=127.0.0.1", "port=10120", "prot=udp"));
		}

		// An unknown path gives null, leaving the answer to the host.
		assertNull(m_firewall.getHttpResponse(new MySpeedClient(), "/other", new KeyValueLine(), new Vector(), new Vector(), true));
	}

	@Test
	public void reportListsOpenAndBlockedPorts()
	{
		// Traced: 21T=12 and 22T=14 are open and merge into "21-22"; 23T and 80T are -1, which is
		// blocked, and are not adjacent, so a comma joins them. The bare -1 has no p= entry and
		// lists nowhere. The TCP and UDP groups are concatenated with no separator.
		String[][] rc = m_firewall.getDatabaseResultSubstitutions(new DetailFile(new KeyValueLine("times=p=21T,12,p=22T,14,p=23T,-1,p=80T,-1,-1,p=53U,5,p=54U,-1")), false, new Hashtable());
		assertArrayEquals(new String[][] {{"OPENSTRING", "BLOCKEDSTRING"}, {"TCP 21-22UDP 53", "TCP 23,80UDP 54"}}, rc);

		rc = m_firewall.getDatabaseResultSubstitutions(new DetailFile(new KeyValueLine("times=")), false, new Hashtable());
		// With no entries, both lists read "None".
		assertArrayEquals(new String[] {"None", "None"}, rc[1]);
	}

	@Test
	public void tcpPortEchoesWhatTheClientSends() throws Exception
	{
		assertEquals("status=ok", openPort("ip=127.0.0.1", "port=10102", "tok=2"));
		try (Socket sock = new Socket("127.0.0.1", 10102))
		{
			sock.setSoTimeout(5000);
			sock.getOutputStream().write("hello".getBytes());
			byte[] b = new byte[5];
			InputStream is = sock.getInputStream();
			// read may return fewer than 5 bytes, so this loops; -1 on close fails the r > 0
			// check.
			for (int n = 0; n < 5; )
			{
				int r = is.read(b, n, 5 - n);
				assertTrue("closed before the echo", r > 0);
				n += r;
			}
			assertEquals("hello", new String(b));
		}
	}

	@Test
	public void udpPortEchoesAndSendsTimeoutPacket() throws Exception
	{
		assertEquals("status=ok", openPort("ip=127.0.0.1", "port=10120", "tok=9", "prot=udp"));
		try (DatagramSocket sock = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			sock.setSoTimeout(5000);
			byte[] out = "test3,9,1500".getBytes();
			sock.send(new DatagramPacket(out, out.length, InetAddress.getByName("127.0.0.1"), 10120));
			DatagramPacket in = new DatagramPacket(new byte[100], 100);
			sock.receive(in);
			assertEquals("test3,9,1500", new String(in.getData(), 0, in.getLength()));
			long t0 = System.currentTimeMillis();
			// The second packet is a separate timeout notice, which must arrive at least 1000 ms
			// after the echo.
			sock.receive(in);
			assertEquals("test,3,9", new String(in.getData(), 0, in.getLength()));
			assertTrue("timeout packet came early", System.currentTimeMillis() - t0 >= 1000);
		}
	}

	private static boolean refuses(int port) throws Exception
	{
		try (Socket sock = new Socket("127.0.0.1", port))
		{
			return false;
		}
		catch (ConnectException e)
		{
			// Only a refused connection counts; any other IOException propagates and fails the
			// test.
			return true;
		}
	}

	@Test
	public void portClosesAfterItsTimeoutOrOnShutdown() throws Exception
	{
		// threadtimeout=100 overrides the configured 20000 for this port only, while 10105 keeps
		// 20000 and outlives the polling.
		assertEquals("status=ok", openPort("ip=127.0.0.1", "port=10104", "threadtimeout=100"));
		assertEquals("status=ok", openPort("ip=127.0.0.1", "port=10105"));
		assertFalse(refuses(10104));
		// Polls every 200 ms for up to 8 s.
		long end = System.currentTimeMillis() + 8000;
		while (!refuses(10104))
		{
			if (System.currentTimeMillis() > end)
				fail("port still open after its timeout");
			Thread.sleep(200);
		}

		assertFalse(refuses(10105));
		// shutdown must close ports whose timeouts have not run out.
		m_firewall.shutdown();
		assertTrue(refuses(10105));
	}
}
