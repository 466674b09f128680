/*
 * Lets clients ask the server to open short-lived TCP or UDP listeners on chosen ports, to check
 * whether traffic gets through their firewall, and turns stored test results into open and blocked
 * port-range strings. A "/openport" request in getHttpResponse is checked against the permitted
 * port lists and then passed to addServer. addServer reuses or creates a FirewallTestServer keyed
 * by host, port and protocol, and makes sure the timeout thread is running. That thread (run)
 * wakes once a second to send timeout packets and drop expired servers. Separately,
 * getDatabaseResultSubstitutions parses a detail file's "times" entry into the per-port arrays,
 * and GetAllThePorts folds them into the prg and pstr instance buffers, which each call
 * overwrites.
 */
package lorlalor.firewall;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import myspeedserver.server.AppletConfigField;
import myspeedserver.server.Boot;
import myspeedserver.server.DatabaseField;
import myspeedserver.server.DetailFile;
import myspeedserver.server.HttpResponse;
import myspeedserver.server.IPlugin;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.MySpeedClient;
import myspeedserver.server.TestSpecConfigField;
import myspeedserver.server.Util;

public class firewall extends IPlugin implements Runnable {
    
    /**
     * Mask value returned by getDatabaseMask.
     */
    public static final short DB_FIREWALL = 12;
    
    private Hashtable m_servers = new Hashtable();
    
    /**
     * Running timeout thread, or null; only run's finally block clears it, and startTimeoutThread
     * starts a new thread only while it is null.
     */
    private Thread m_tTimeout;
    /**
     * Loop flag for run; stopTimeoutThread clears it so the thread leaves at its next check.
     */
    private boolean m_bRunTimeout;
    
    /**
     * Result of the bind probe done in startup, reported through canHijackAnyAll.
     */
    private boolean m_bCanHijackAnyAll;
    
    /**
     * Parallel arrays with one slot per "p=" token; type is 0 for TCP and 1 for UDP, and latency
     * is 1 if the port had any non-negative timing and -1 if it had none.
     */
    private int m_portnum[], m_porttype[], m_portlatency[];
    
    // start/end pairs of port ranges, indexed by protocol (0 TCP, 4 UDP) plus state (0 open, 2 blocked)
    private static final int prgsize = 8, pstrsize = 4;
    /**
     * Each pair holds -1 when empty; pstr slot subscript/2 collects the finished ranges: 0 TCP
     * open, 1 TCP blocked, 2 UDP open, 3 UDP blocked.
     */
    private int prg[] = new int[prgsize];
    private String pstr[] = new String[pstrsize];
    
    private final DatabaseField m_fieldAvgResponse = new DatabaseField(this, "avgresponse", "Avg Response", "Average response time", "ms", (short) 5, 10, 100, false, 1);
    private final DatabaseField m_fieldMinResponse = new DatabaseField(this, "minresponse", "Min Response", "Minimum response time", "ms", (short) 2, 10, 100, false, 0);
    private final DatabaseField m_fieldMaxResponse = new DatabaseField(this, "maxresponse", "Max Response", "Maximum response time", "ms", (short) 2, 10, 100, false, 0);
    private final DatabaseField m_fieldPorts = new DatabaseField(this, "ports", "Port #", "Port numbers connected to", "", (short) 3, -1, -1, false, 0);
    private final DatabaseField m_fieldProt = new DatabaseField(this, "protocol", "Protocol", "Protocol used", "", (short) 3, -1, -1, false, 0);
    private final DatabaseField m_fieldPortsOpen = new DatabaseField(this, "popen", "Ports Open", "Ports open", "", (short) 2, 0, 1, true, 0);
    private final DatabaseField m_fieldPortsBlock = new DatabaseField(this, "pblock", "Ports Blocked", "Ports blocked", "", (short) 2, 0, 1, false, 0);
	private final DatabaseField m_fieldTotalPortsOpen = new DatabaseField(this, "tpopen", "Total Ports Open", "Total ports open", "", (short) 2, 0, 1, true, 0);
	private final DatabaseField m_fieldTotalPortsBlock = new DatabaseField(this, "tpblock", "Total Ports Blocked", "Total ports blocked", "", (short) 2, 0, 1, false, 0);
    private final DatabaseField m_fieldPortsBlockedList = new DatabaseField(this, "pblocklist", "Ports Blocked List", "The list of ports that are blocked", "", (short) 3, 0, 0, false, 0);
    /**
     * Field list handed out by getDatabaseFields.
     */
    private final DatabaseField m_fields[] = {m_fieldAvgResponse, m_fieldMinResponse, m_fieldMaxResponse, m_fieldPorts, m_fieldProt, m_fieldPortsOpen, m_fieldPortsBlock, m_fieldTotalPortsOpen, m_fieldTotalPortsBlock, m_fieldPortsBlockedList};
    
    /**
     * Default port test spec: entries separated by newlines, each with slash-separated values.
     */
    private final TestSpecConfigField m_testPorts = new TestSpecConfigField(this, "testports", 2, "80/80/TCP/5/Web Access/5000/no\n110/110/TCP/5/POP3 Mail Access/5000/no\n21/21/TCP/5/FTP Access/5000/no");
    private final TestSpecConfigField m_testThreadTimeout = new TestSpecConfigField(this, "threadtimeout", 2, " ");
	private final TestSpecConfigField m_testTimeoutCheck = new TestSpecConfigField(this, "timeoutcheck", 3, "no");
    private final TestSpecConfigField m_testFields[] = {m_testPorts, m_testThreadTimeout, m_testTimeoutCheck};
    
    private final AppletConfigField m_appletFields[] = {new AppletConfigField("firewall.conclusions", (byte) 2, "overall", false), new AppletConfigField("overall", (byte) 2, "Firewall test ", false), new AppletConfigField("overallbad", (byte) 2, "%0 ports of %1 ports have failed in the firewall test.", false), new AppletConfigField("overallgood", (byte) 2, "All ports have passed in the firewall test.", false), new AppletConfigField("overallsome", (byte) 2, "Some ports have failed in the firewall test.", false), new AppletConfigField("overallnone", (byte) 2, "We were unable to perform the firewall test.", false), new AppletConfigField("overallwarn", (byte) 2, "%0 ports of %1 ports have reported warnings in the firewall test.", false), new AppletConfigField("firewall.dialview", (byte) 2, "yes", false), new AppletConfigField("firewall.customdial", (byte) 2, "loop", false)};
    
    public String getName() {
        return "firewall";
    }
    
    public String getDescription() {
        return "The Firewall plugin allows you to perform tests to confirm a port is open at the client end, and measure the response time.";
    }
    
    public String getDisplayName() {
        return "Firewall";
    }
    
    public String getShortDisplayName() {
        return "MyFirewall";
    }
    
    public short getDatabaseMask() {
        return DB_FIREWALL;
    }
    
    /**
     * Test serving is on only when the key is "yes" and the plugin itself is enabled; the thread
     * timeout falls back to "20000" if the key is missing.
     */
    public void setServerConfig(KeyValueLine cfg) {
        FirewallINI.setServicesServerEnabled(
                "yes".equals(cfg.get("allowfirewalltest")) && isEnabled());
        FirewallINI.setServicesPermittedTCPPorts(cfg.get("firewalltcpports", ""));
        FirewallINI.setServicesPermittedUDPPorts(cfg.get("firewalludpports", ""));
        FirewallINI.setServicesThreadTimeout(cfg.get("firewallthreadtimeout", "20000"));
    }
    
    /**
     * Returns template keys in row 0 and their matching values in row 1, or null while the plugin
     * is disabled.
     */
    public String[][] getServerConfig() {
        if (isEnabled()) {
            String config[][] = new String[2][];
            config[0] = new String[] {"ALLOWFIREWALLTESTCHECKED", "FIREWALLTCPPORTS", "FIREWALLUDPPORTS", "FIREWALLTHREADTIMEOUT" };
            config[1] = new String[] {FirewallINI.isServicesServerEnabled() ? "checked" : "", FirewallINI.getServicesPermittedTCPPorts(), FirewallINI.getServicesPermittedUDPPorts(), FirewallINI.getServicesThreadTimeout() };
            return config;
        }
        return null;
    }
    
    /**
     * The server is stored only if start() succeeds; on failure the method returns false before
     * any timeout is extended or thread started. For a new or an existing server, the token's
     * timeout is extended and the timeout thread is started if it is not running.
     */
    public synchronized boolean addServer(String host, int port, boolean isTCP, long timeout, int timeoutToken) {
        synchronized (m_servers) {
            FirewallTestServer server = getServer(host, port, isTCP);
            if (server == null) {
                server = new FirewallTestServer(this, host, port, isTCP, timeout);
                if (server.start()) m_servers.put(host+"/"+port+"/"+isTCP, server);
                else return false;
            }
            server.extendTimeout(timeoutToken, timeout);
            startTimeoutThread();
            return true;
        }
    }
    
    /**
     * Removes by the server's own myKey(), under the same table lock that addServer holds.
     */
    public synchronized void removeServer(FirewallTestServer server) {
        synchronized (m_servers) {
            m_servers.remove(server.myKey());
        }
    }
    
    private FirewallTestServer getServer(String host, int port, boolean isTCP) {
        return (FirewallTestServer)m_servers.get(host+"/"+port+"/"+isTCP);
    }
    
    /**
     * A thread is started only when none is recorded, so repeated addServer calls share one
     * timeout thread.
     */
    private synchronized void startTimeoutThread() {
        if (m_tTimeout == null) {
            m_bRunTimeout = true;
            m_tTimeout = new Thread(this, "MSS-ServicesTimeout");
            m_tTimeout.start();
        }
    }
    
    /**
     * The interrupt wakes the thread from its one-second sleep; the join waits at most two
     * seconds, and m_tTimeout is then cleared by run's finally block, not here.
     */
    private synchronized void stopTimeoutThread() {
        Thread tTimeout = m_tTimeout;
        if (tTimeout != null) {
            m_bRunTimeout = false;
            tTimeout.interrupt();
            try {
                tTimeout.join(2000);
            }
            catch (InterruptedException e) { }
        }
    }
    
    /**
     * Looks for the first bindable port among the 40 ports after the configured start value, then
     * binds that port again on the local host address; the flag is true only if both binds
     * succeed. Both sockets are closed in finally, where closing a null socket throws and is
     * caught. The method returns true whatever the probe finds.
     */
    protected boolean startup() {
        String localIP = "";
        try {
            localIP = InetAddress.getLocalHost().getHostAddress();
        }
        catch (Exception e) { }
        ServerSocket ss = null, ss1 = null;
        try {
            int testport = FirewallINI.getServicesHijackTestPortStart();
            int port = testport;
            // Only BindException moves on to the next port; any other exception leaves through the
            // outer catch with the flag false.
            for (; port<testport+40; port++) {
                try {
                    ss = new ServerSocket(port);
                    break;
                }
                catch (BindException be) { }
            }
            if (ss == null) m_bCanHijackAnyAll = false;
            else {
                // bind the same port again on the local address to see whether it can take over a wildcard bind
                ss1 = new ServerSocket(port, 5, InetAddress.getByName(localIP));
                m_bCanHijackAnyAll = true;
            }
        }
        catch (Exception e) {
            System.out.println("BIND ERROR");
            m_bCanHijackAnyAll = false;
        }
        finally {
            try { ss.close(); }
            catch (Exception e) { }
            try { ss1.close(); }
            catch (Exception e) { }
        }
        return true;
    }
    
    /**
     * Servers are killed before the timeout thread stops, so the thread is not left working on
     * live servers.
     */
    protected boolean shutdown() {
        stopServer();
        stopTimeoutThread();
        return true;
    }
    
    public boolean startServer() {
        return true;
    }
    
    /**
     * Calls kill on each registered server.
     */
    public boolean stopServer() {
        for (Enumeration e = m_servers.elements(); e.hasMoreElements(); )
            ((FirewallTestServer)e.nextElement()).kill();
        return true;
    }
    
    /**
     * Each server re-reads its settings, but only while the plugin is enabled.
     */
    public void reconfigureServer() {
        if (isEnabled()) {
            for (Enumeration e = m_servers.elements(); e.hasMoreElements(); )
                ((FirewallTestServer)e.nextElement()).reconfigure();
        }
    }
    
    public Object[][] getMSSOptions() {
        if (isEnabled()) {
            Object options[][] = new Object[2][];
            options[0] = new String[] {"firewall.tcpports", "firewall.udpports"};
            options[1] = new Object[] {FirewallINI.getServicesPermittedTCPPorts(), FirewallINI.getServicesPermittedUDPPorts()};
            return options; 
        }
        return null;
    }
    
    public int getBuildNumber() {
        return 1;
    }
    
    public int getMinRequiredServerVersion() {
        return -1;
    }
    
    public DatabaseField[] getDatabaseFields() {
        return m_fields;
    }
    
    public TestSpecConfigField[] getTestSpecConfigFields() {
        return m_testFields;
    }
    
    /**
     * Marks every range pair as empty before a new summary.
     */
    private void init_prg() {
        for (int x = 0; x < prgsize; prg[x++] = -1);
    }
    
    private void init_pstr() {
        for (int i = 0; i < pstrsize; pstr[i++] = "");
    }
    
    private int GetPortNumber(int index) {
        return m_portnum[index];
    }
    
    private int GetPortType(int index) {
        // Turns the stored protocol into a prg offset: 0 for TCP, 4 for UDP.
        return (m_porttype[index] == 0) ? 0 : 4;
    }
    
    private int GetPortState(int index) {
        // Adds 0 for open ports (positive latency) and 2 for blocked ones, giving the pair start
        // subscript.
        return (m_portlatency[index] > 0) ? 0 : 2;
    }
    
    /**
     * Needs the arrays filled by setPortFields first. Ports are read in stored order, so ports
     * only merge into a range when they arrive consecutive and ascending within the same protocol
     * and state.
     */
    private void GetAllThePorts() {
        int portCount = m_portnum.length;
        init_prg();
        init_pstr();
        
        for (int x = 0; x < portCount; x++) {
            ValidatePort(GetPortNumber(x), GetPortType(x), GetPortState(x));
        }
        ValidatePortFinals();
    }
    
    /**
     * Example for TCP open ports 80, 81, 82, 110 (subscript 0): 80 starts pair (80,80), 81 and 82
     * extend it to (80,82), and 110 breaks the run, so "80-82" is written to pstr[0] and the pair
     * restarts at (110,110).
     */
    private void ValidatePort(int portnum, int type, int state) {
        int subscript = type + state;
        if (prg[subscript] < 0) {
            prg[subscript+1] = portnum;
            prg[subscript]   = portnum;
        } else if (prg[subscript+1] == (portnum - 1)) {
            prg[subscript+1] = portnum;
        } else {
            UpdateReport(subscript);
            prg[subscript+1] = portnum;
            prg[subscript]   = portnum;
        }
    }
    
    /**
     * Flushes each pair still holding a range; in the example above this appends ",110", giving
     * "80-82,110".
     */
    private void ValidatePortFinals() {
        for (int i = 0; i < prgsize; i+=2)
            if (prg[i] > -1)
                UpdateReport(i);
    }
    
    /**
     * A single-port range is written as the bare number; a comma goes before every entry except
     * the first.
     */
    private void UpdateReport(int subscript) {
        int i = subscript / 2;
        boolean bfirst = (pstr[i].length() == 0);
        pstr[i] += (bfirst ? "" : ",") + prg[subscript] + (prg[subscript] == prg[subscript+1] ? "" : "-" + prg[subscript+1]);
    }
    
    /**
     * A non-numeric port is stored as 0, and any protocol other than "TCP" is stored as UDP.
     */
    private void setPortFields(int index, String sport, String sproto, int count) {
        int nport;
        try {
            nport = Integer.parseInt(sport);
        }
        catch (Exception e) {
            nport = 0;
        }
        m_portnum[index] = nport;
        m_porttype[index] = sproto.equals("TCP") ? 0 : 1;
        m_portlatency[index] = count == 0 ? -1 : 1;
    }
    
    /**
     * Two tokenizers read the same string: the first counts "p=" tokens to size the arrays, the
     * second fills them. A port token is "p=" plus the number plus one letter, where a final "U"
     * means UDP. Example: "p=80T,12,15,p=53U,-1" gives port 80 TCP with two timings (open) and
     * port 53 UDP with none (blocked).
     */
    public String[][] getDatabaseResultSubstitutions(DetailFile deet, boolean dialview, Hashtable applicableServices) {
        if (isEnabled()) {
            String openstring;
            String blockedstring;
            String lastport = null;
            String lastproto = null;
            String token = deet.getKey("times", "");
            StringTokenizer st = new StringTokenizer(token == null ? "" : token, ",");
            StringTokenizer st2 = new StringTokenizer(token == null ? "" : token, ",");
            
            int count = 0, portcount = 0;
            int i = 0;
            int portcounter = 0;
            
            while (st2.hasMoreTokens()) {
                String ct = st2.nextToken();
                if (ct.startsWith("p=")) portcounter++;
            }
            m_portnum = new int[portcounter];
            m_porttype = new int[portcounter];
            m_portlatency = new int[portcounter];
            
            while (st.hasMoreTokens()) {
                String token2 = st.nextToken();
                if (token2.startsWith("p=")) {
                    // A port's fields are written only when the next "p=" arrives, or after the
                    // loop for the last port; timings before the first "p=" are counted but reset.
                    if (portcount > 0) {
                        setPortFields(i, lastport, lastproto, count);
                        i++;
                    }
                    count = 0;
                    ++portcount;
                    lastproto = token2.endsWith("U") ? "UDP" : "TCP";
                    lastport = token2.substring(2,token2.length()-1);
                } else {
                    // Unparsable timings become -2 and, like other negative values, do not count
                    // as responses.
                    int fn = Util.parseInt(token2, -2);
                    if (fn >= 0) count++;
                }
            }
            if (portcount > 0)
                setPortFields(i, lastport, lastproto, count);
            
            GetAllThePorts();
            
            // "None" only when both protocols are empty; otherwise the TCP and UDP parts are
            // joined with nothing between them, e.g. "TCP 80-82UDP 53".
            openstring = ((pstr[0].length() < 1 && pstr[2].length() < 1) ? "None" : (pstr[0].length() > 0 ? "TCP " + pstr[0] : "") + (pstr[2].length() > 0 ? "UDP " + pstr[2] : ""));
            blockedstring = ((pstr[1].length() < 1 && pstr[3].length() < 1) ? "None" : (pstr[1].length() > 0 ? "TCP " + pstr[1] : "") + (pstr[3].length() > 0 ? "UDP " + pstr[3] : ""));
            
            String[][] rc = new String[2][2];
            rc[0] = new String[] {"OPENSTRING", "BLOCKEDSTRING"};
            rc[1] = new String[] {openstring, blockedstring};
            return rc;
        }
        return null;
    }
    
    /**
     * An empty or missing list permits every port, and so does a port outside 1 to 65535. List
     * entries are comma-separated single ports or "a-b" ranges, in either order thanks to min/max;
     * for "80,1000-1010", port 1005 is allowed and 81 is not. Entries that do not parse are
     * skipped.
     */
    private static boolean isPermitted(String ipAddress, int port, boolean isTCP) {
        String perms = isTCP ? FirewallINI.getServicesPermittedTCPPorts() : FirewallINI.getServicesPermittedUDPPorts();
        perms = perms == null ? null : perms.trim();
        
        if (perms == null || perms.length() == 0) {
            return true;
        }
        if (port <= 0 || port >= 65536) return true;
        StringTokenizer st = new StringTokenizer(perms, ",");
        while (st.hasMoreTokens()) {
            perms = st.nextToken().trim();
            int index = perms.indexOf('-');
            String sp1 = perms, sp2 = perms;
            // Splits only when the dash is after the first character.
            if (index > 0) {
                sp1 = perms.substring(0, index).trim();
                sp2 = perms.substring(index+1).trim();
            }
            int ip1 = Util.parseInt(sp1, -1);
            int ip2 = Util.parseInt(sp2, -1);
            if (ip1 >= 0 && ip2 >= 0 && ip2 < 65536 && ip1 < 65536 && port >= Math.min(ip1, ip2) && port <= Math.max(ip1, ip2))
                return true;
        }
        
        return false;
    }
    
    /**
     * Handles only "/openport" and returns null for any other path. A missing port parses to 0 and
     * is rejected, and any "prot" other than "udp" means TCP.
     */
    public HttpResponse getHttpResponse(MySpeedClient client, String path, KeyValueLine data, Vector cookieNames, Vector cookieValues, boolean first) {
        if (path.equals("/openport")) {
            String ip = data.get("ip");
            int port = Util.parseInt(data.get("port"), 0);
            int token = Util.parseInt(data.get("tok"), 0);
            boolean isTCP = !"udp".equals(data.get("prot"));
            long timeout = Util.parseLong(data.get("threadtimeout"), 0);
            String error = null;
            
            if (port <= 0 || port >= 65536 || !isPermitted(ip, port, isTCP))
                error = "NOTPERMITTED";
            
            if (error == null) {
                // While more than 1000 servers are registered, the request waits in two-second
                // steps and logs each wait, until the timeout thread removes expired servers.
                while (m_servers.size() > 1000) {
                    Boot.appLog("firewall.getHttpResponse servers size="+m_servers.size());
                    try { Thread.sleep(2000); } catch (Exception e) { }
                }
                // A timeout below 1 ms falls back to the configured thread timeout, or to 20000 if
                // that does not parse.
                if (!addServer(ip, port, isTCP, (timeout < 1 ? Util.parseLong(FirewallINI.getServicesThreadTimeout(), 20000) : timeout), token))
                    error = "BINDERR";
            }
            
            // Success and failure both use HTTP 200; the status is carried in the body text.
            if (error == null) return new HttpResponse(200, "text/plain", "status=ok");
            return new HttpResponse(200, "text/plain", "status=error\nerror="+error);
        }
        return null;
    }
    
    public AppletConfigField[] getAppletConfigFields() {
        return m_appletFields;
    }
    
    public String[] getAppletTabs() {
        return new String[] {"firewall"};
    }
    
    public String[] getAppletTests() {
        return new String[] {"firewall"};
    }
    
    public String getAgentTestFriendlyName() {
        return "Firewall test";
    }
    
    /**
     * Exits when the flag is cleared or the table is empty, so the thread lives only while servers
     * exist.
     */
    public void run() {
        try {
            while (m_bRunTimeout && m_servers.size() > 0) {
                try { Thread.sleep(1000); }
                catch (Exception e) { }
                // The flag is checked again for each server so that a stop request is noticed
                // partway through a pass.
                for (Enumeration e = m_servers.elements(); e.hasMoreElements() && m_bRunTimeout; ) {
                    FirewallTestServer server = (FirewallTestServer)e.nextElement();
                    if (server != null) {
                        server.sendTimeoutPackets();
                        if (server.doTimeout()) removeServer(server);
                    }
                }
            }
        }
        finally {
            // Clears the reference so a new thread can start, and restarts at once if the loop
            // ended, for example by an exception, while it should still run and servers remain.
            m_tTimeout = null;
            if (m_bRunTimeout && m_servers.size() > 0) startTimeoutThread();
        }
    }
    
    public boolean canHijackAnyAll() {
        return m_bCanHijackAnyAll;
    }
}
