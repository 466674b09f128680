/*
 * Holds one UDP test sender's address, port, packet number, token and absolute follow-up deadline.
 */
package lorlalor.firewall;

import java.net.InetAddress;

public class FirewallAddressObject
{
	public InetAddress m_sockUDPAddress;
	public int  m_sockUDPPort;
	public int	m_sockUDPPackNum;
	public int	m_token;
	public long m_timeout;

	public FirewallAddressObject()
	{
	}
}
