// Stand-in for the hosting server's TestSpecConfigField: a test spec setting that a plug-in declares; the name is kept for listing.
package myspeedserver.server;

public class TestSpecConfigField
{
	private String m_name;

	public TestSpecConfigField(IPlugin plugin, String name, int type, String defaultValue)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}
}
