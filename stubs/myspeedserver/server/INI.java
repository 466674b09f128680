// Stand-in for the hosting server's INI class: the server's own address setting.
package myspeedserver.server;

public class INI
{
	private static String s_serverAddress;

	// null means any address
	public static String getServerAddress()
	{
		return s_serverAddress;
	}

	public static void setServerAddress(String address)
	{
		s_serverAddress = address;
	}
}
