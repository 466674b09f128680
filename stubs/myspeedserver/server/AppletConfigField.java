// Stand-in for the hosting server's AppletConfigField: an applet setting that a plug-in declares; the name is kept for listing.
package myspeedserver.server;

public class AppletConfigField
{
	private String m_name;

	public AppletConfigField(String name, byte type, String defaultValue, boolean flag)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}
}
