/*
 * Holds the firewall's services-server settings in static fields, so every caller in the process
 * reads and writes one shared copy. The setters store values as given, and the getters return
 * them. The TCP and UDP port lists start empty, and the thread timeout starts as the text "20000".
 */
package lorlalor.firewall;

public class FirewallINI
{
	// startup() probes up to 40 ports from here
	private static final int HIJACK_TEST_PORT_START = 7900;

	private static boolean s_bServicesServerEnabled;
	private static String s_servicesPermittedTCPPorts = "";
	private static String s_servicesPermittedUDPPorts = "";
	/**
	 * Kept as text: nothing in this class parses or range-checks it.
	 */
	private static String s_servicesThreadTimeout = "20000";

	public static boolean isServicesServerEnabled()
	{
		return s_bServicesServerEnabled;
	}

	public static void setServicesServerEnabled(boolean enabled)
	{
		s_bServicesServerEnabled = enabled;
	}

	public static String getServicesPermittedTCPPorts()
	{
		return s_servicesPermittedTCPPorts;
	}

	public static void setServicesPermittedTCPPorts(String ports)
	{
		s_servicesPermittedTCPPorts = ports;
	}

	public static String getServicesPermittedUDPPorts()
	{
		return s_servicesPermittedUDPPorts;
	}

	public static void setServicesPermittedUDPPorts(String ports)
	{
		s_servicesPermittedUDPPorts = ports;
	}

	public static String getServicesThreadTimeout()
	{
		return s_servicesThreadTimeout;
	}

	public static void setServicesThreadTimeout(String timeout)
	{
		s_servicesThreadTimeout = timeout;
	}

	public static int getServicesHijackTestPortStart()
	{
		return HIJACK_TEST_PORT_START;
	}
}
