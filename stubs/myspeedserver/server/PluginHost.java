// Plays the hosting server's part: loads the firewall plug-in, applies its settings and serves its HTTP paths.
// Start: java -cp target/classes myspeedserver.server.PluginHost key=value ...
package myspeedserver.server;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import lorlalor.firewall.firewall;

public class PluginHost
{
	public static void main(String[] args) throws Exception
	{
		KeyValueLine settings = new KeyValueLine(args);
		INI.setServerAddress(settings.get("serveraddress"));
		ExecutorService pool = Executors.newCachedThreadPool();

		IPlugin plugin = new firewall();
		plugin.enable(pool);
		plugin.startup();
		plugin.setServerConfig(settings);
		plugin.reconfigureServer();

		System.out.println(plugin.getDisplayName() + ": " + plugin.getDescription());
		printPairs("server config", plugin.getServerConfig());
		printPairs("MSS options", plugin.getMSSOptions());
		Vector names = new Vector();
		for (DatabaseField f : plugin.getDatabaseFields())
			names.addElement(f.getName());
		System.out.println("database fields: " + names);
		names.clear();
		for (TestSpecConfigField f : plugin.getTestSpecConfigFields())
			names.addElement(f.getName());
		System.out.println("test spec fields: " + names);
		names.clear();
		for (AppletConfigField f : plugin.getAppletConfigFields())
			names.addElement(f.getName());
		System.out.println("applet fields: " + names);
		System.out.println("applet tabs: " + Arrays.toString(plugin.getAppletTabs()) + ", tests: " + Arrays.toString(plugin.getAppletTests()));

		int port = Util.parseInt(settings.get("httpport"), 8080);
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", ex -> serve(plugin, ex));
		http.setExecutor(pool);
		http.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			http.stop(0);
			plugin.shutdown();
			System.out.println("stopped");
		}));
		System.out.println("serving HTTP on port " + port);
	}

	private static void printPairs(String title, Object[][] pairs)
	{
		System.out.println(title + ":");
		for (int i = 0; pairs != null && i < pairs[0].length; i++)
			System.out.println("  " + pairs[0][i] + "=" + pairs[1][i]);
	}

	private static void serve(IPlugin plugin, HttpExchange ex)
	{
		try
		{
			String query = ex.getRequestURI().getRawQuery();
			String[] pairs = query == null ? new String[0] : query.split("&");
			for (int i = 0; i < pairs.length; i++)
				pairs[i] = URLDecoder.decode(pairs[i], "UTF-8");
			KeyValueLine data = new KeyValueLine(pairs);
			String path = ex.getRequestURI().getPath();

			HttpResponse response;
			if (path.equals("/report"))
			{
				String[][] subs = plugin.getDatabaseResultSubstitutions(new DetailFile(data), false, new Hashtable());
				StringBuilder body = new StringBuilder();
				for (int i = 0; i < subs[0].length; i++)
					body.append(subs[0][i]).append('=').append(subs[1][i]).append('\n');
				response = new HttpResponse(200, "text/plain", body.toString());
			}
			else
				response = plugin.getHttpResponse(new MySpeedClient(), path, data, new Vector(), new Vector(), true);
			if (response == null)
				response = new HttpResponse(404, "text/plain", "not found");

			byte[] body = response.getBody().getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", response.getContentType());
			ex.sendResponseHeaders(response.getStatus(), body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body);
		}
		catch (Exception e)
		{
			Boot.appLog("PluginHost " + ex.getRequestURI() + ": " + e);
		}
		finally
		{
			ex.close();
		}
	}
}
