// Stand-in for the hosting server's KeyValueLine: settings or request values filled from key=value pairs.
package myspeedserver.server;

import java.util.Hashtable;

public class KeyValueLine
{
	private Hashtable m_values = new Hashtable();

	public KeyValueLine(String... pairs)
	{
		for (int i = 0; i < pairs.length; i++)
		{
			int index = pairs[i].indexOf('=');
			if (index > 0)
				m_values.put(pairs[i].substring(0, index), pairs[i].substring(index + 1));
		}
	}

	public String get(String key)
	{
		return (String)m_values.get(key);
	}

	public String get(String key, String def)
	{
		String value = get(key);
		return value == null ? def : value;
	}
}
