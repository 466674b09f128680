// Stand-in for the hosting server's Util class: the number parsing that the plug-in calls.
package myspeedserver.server;

public class Util
{
	public static int parseInt(String s, int def)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	public static long parseLong(String s, long def)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}
}
