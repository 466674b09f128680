// Stand-in for the hosting server's Boot class: only the logging that the plug-in calls.
package myspeedserver.server;

public class Boot
{
	public static void appLog(String message)
	{
		System.out.println(message);
	}

	public static void appLog(String message, int code, int level)
	{
		System.out.println("[" + code + "/" + level + "] " + message);
	}
}
