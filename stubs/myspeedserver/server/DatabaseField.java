// Stand-in for the hosting server's DatabaseField: a result field that a plug-in declares; the name is kept for listing.
package myspeedserver.server;

public class DatabaseField
{
	private String m_name;

	public DatabaseField(IPlugin plugin, String name, String displayName, String description, String units, short type, int min, int max, boolean flag, int decimals)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}
}
