// Stand-in for the hosting server's DetailFile: the stored values of one test result.
package myspeedserver.server;

public class DetailFile
{
	private KeyValueLine m_values;

	public DetailFile(KeyValueLine values)
	{
		m_values = values;
	}

	public String getKey(String key, String def)
	{
		return m_values.get(key, def);
	}
}
