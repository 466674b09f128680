// Stand-in for the hosting server's IPlugin: the base of a plug-in that the host loads, enables and calls.
package myspeedserver.server;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

public abstract class IPlugin
{
	private boolean m_bEnabled;
	private ExecutorService m_threadPool;

	// the host enables a plug-in it has loaded and hands it the host's thread pool
	public void enable(ExecutorService threadPool)
	{
		m_threadPool = threadPool;
		m_bEnabled = true;
	}

	public boolean isEnabled()
	{
		return m_bEnabled;
	}

	public ExecutorService getThreadPool()
	{
		return m_threadPool;
	}

	public abstract String getDisplayName();

	public abstract String getDescription();

	protected abstract boolean startup();

	protected abstract boolean shutdown();

	public abstract void setServerConfig(KeyValueLine cfg);

	public abstract String[][] getServerConfig();

	public abstract void reconfigureServer();

	public abstract Object[][] getMSSOptions();

	public abstract DatabaseField[] getDatabaseFields();

	public abstract TestSpecConfigField[] getTestSpecConfigFields();

	public abstract AppletConfigField[] getAppletConfigFields();

	public abstract String[] getAppletTabs();

	public abstract String[] getAppletTests();

	public abstract String[][] getDatabaseResultSubstitutions(DetailFile deet, boolean dialview, Hashtable applicableServices);

	public abstract HttpResponse getHttpResponse(MySpeedClient client, String path, KeyValueLine data, Vector cookieNames, Vector cookieValues, boolean first);
}
