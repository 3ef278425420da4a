/*
 * Runs the extension end to end. Each test writes a temporary extension folder with an edited
 * bundle.properties, starts F5StatisticsCollectorInvoker in an AgentStandIn against an F5StandIn
 * HTTPS server, and checks the recorded metrics, the bodies posted to the in-memory EM and the log
 * captured from System.out. The F5 server is shared by the whole class. The static metric map is
 * cleared and stdout is redirected before each test, and stdout is restored after it.
 */
package com.ca.apm.extensions.f5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ca.apm.extensions.f5.util.CommonEncryptionProvider;
import com.sun.net.httpserver.HttpsServer;
import com.wily.introscope.agent.api.DataRecorderFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AgentStandIn;
import stubs.F5StandIn;

/**
 * Starts the extension as the agent does, in the agent stand-in, against the F5 stand-in
 * serving stubs/f5-data.
 */
public class F5StatisticsCollectorInvokerTest {

    private static final String TOPOLOGY = "/apm/appmap/ats/graph/store";
    private static final String CONFIGURATION = "/apm/appmap/ats/extension/configure";
    /**
     * Started once for the class and stopped after its last test.
     */
    private static HttpsServer f5;
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * DataRecorderFactory's static map of last values is shared by every recorder, so it is
     * cleared before each test to hold only that test's metrics.
     */
    private final Map<String, Long> metrics = DataRecorderFactory.values();

    @BeforeClass
    public static void startF5() throws Exception {
        // The default SSL context reads these properties when it is first built, so they must be
        // set before any HTTPS call; the password matches F5StandIn's key store.
        System.setProperty("javax.net.ssl.trustStore", F5StandIn.KEY_STORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        f5 = F5StandIn.start(0, "admin", "secret", new File("stubs/f5-data"));
    }

    @AfterClass
    public static void stopF5() {
        f5.stop(0);
    }

    @Before
    public void captureLog() {
        metrics.clear();
        // Autoflush sends each println to log at once, which the polling loops and the log
        // assertions rely on.
        System.setOut(new PrintStream(log, true));
    }

    @After
    public void restoreLog() {
        System.setOut(out);
    }

    @Test
    public void cycleRecordsEveryComponentAndReportsToEm() throws Exception {
        File extensions = extensions(f5, "password", "secret");
        // Both defaults are taken before the run, so the assertSame checks show the extension
        // replaced neither.
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier hosts = HttpsURLConnection.getDefaultHostnameVerifier();
        AgentStandIn agent = runOneCycle(extensions);

        // the process's own certificate and host name checks are left as they were
        assertSame(sockets, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(hosts, HttpsURLConnection.getDefaultHostnameVerifier());

        Properties bundle = load(new File(extensions, "F5LTMExtension/bundle.properties"));
        String stored = bundle.getProperty("introscope.agent.f5.password");
        // After the first start, the plain password is written back as "[encT]" followed by
        // encrypt's output; substring(6) cuts off those six prefix characters.
        assertTrue(stored, stored.startsWith("[encT]"));
        assertEquals("secret", new CommonEncryptionProvider().decrypt(stored.substring(6)));

        assertEquals(Long.valueOf(12), metrics.get("F5|Virtual Servers|Common_vs_web:Current Connections"));
        assertEquals(Long.valueOf(1), metrics.get("F5|Virtual Servers|Common_vs_api:Availability"));
        assertEquals(Long.valueOf(3), metrics.get("F5|Pools|Common_pool_web|Members|Common_web2_80:Current Connections"));
        assertEquals(Long.valueOf(9), metrics.get("F5|Rules|Common_vs_api|Common_rule_api:Total Executions"));
        // averages of the aggregate metrics: (12 + 7) / 2 and (6 + 3) / 2
        assertEquals(Long.valueOf(9), metrics.get("F5|Virtual Servers:Current Connections"));
        // Both sums are odd, so the expected 9 and 4 show that the average drops the half instead
        // of rounding.
        assertEquals(Long.valueOf(4), metrics.get("F5|Pools|Common_pool_web|Members:Current Connections"));
        // Availability gets no average line, so not every metric of an aggregated component is
        // averaged.
        assertFalse(metrics.containsKey("F5|Virtual Servers:Availability"));

        List<String> configurations = agent.posts.get(CONFIGURATION);
        assertEquals(1, configurations.size());
        JsonNode configuration = new ObjectMapper().readTree(configurations.get(0));
        assertEquals("1.0", configuration.get("version").asText());
        // The icon comes from TYPE-F5.svg, copied into the temporary folder.
        assertTrue(configuration.get("icons").get("F5").asText().startsWith("<svg"));
        String alerts = configuration.get("alertMappings").get("F5").toString();
        assertTrue(alerts, alerts.contains("\"F5|Virtual Servers|Common_vs_web:Current Connections\""));
        // Alert mappings name only some metrics: Total Connections appears in none of them.
        assertFalse(alerts, alerts.contains("Total Connections"));
        // True if any specifier for F5|Pools lists exactly these two names in this order;
        // comparing toString makes both order and count matter.
        boolean poolSpecifier = false;
        for (JsonNode specifier : configuration.get("metricSpecifiers").get("F5")) {
            poolSpecifier |= specifier.get("metricSpecifier").get("format").asText().equals("F5|Pools")
                    && specifier.get("metricNames").toString().equals("[\"Current Connections\",\"Active Members\"]");
        }
        assertTrue(configuration.toString(), poolSpecifier);

        List<String> topology = agent.posts.get(TOPOLOGY);
        // One cycle makes two topology posts; only the second is checked, and its first vertex
        // must have an id ending in port 80.
        assertEquals(2, topology.size());
        JsonNode vertex = new ObjectMapper().readTree(topology.get(1)).get("graph").get("vertices").get(0);
        assertTrue(vertex.toString(), vertex.get("id").asText().matches("F5:.+:80"));
        assertEquals("F5", vertex.get("attributes").get("type").asText());
    }

    @Test
    public void nextStartDecryptsPasswordAndAppliesSettings() throws Exception {
        // Checks four settings at once: a stored "[encT]" password is decrypted, a bad interval is
        // logged, Pools are skipped, and rules are selected both by full name (~Common~rule_log)
        // and by short name (rule_api).
        runOneCycle(extensions(f5, "password", "[encT]" + new CommonEncryptionProvider().encrypt("secret"),
                "update.interval", "soon", "skipMonitorOn", "Pools", "monitoredRules", "~Common~rule_log,rule_api"));

        // The bad interval is only logged: the metrics below are still recorded in the same run.
        assertTrue(log.toString().contains("ERROR Time Interval specified to query F5 API is not valid"));
        assertEquals(Long.valueOf(25), metrics.get("F5|Rules|Common_vs_web|Common_rule_log:Total Executions"));
        assertEquals(Long.valueOf(9), metrics.get("F5|Rules|Common_vs_api|Common_rule_api:Total Executions"));
        assertFalse(metrics.containsKey("F5|Rules|Common_vs_web|Common_rule_redirect:Total Executions"));
        for (String name : metrics.keySet()) {
            assertFalse(name, name.startsWith("F5|Pools"));
        }
    }

    @Test
    public void missingHostsAndRulesReportAllRulesAndNoTopology() throws Exception {
        // A null value removes the setting. Without monitoredRules every rule is reported,
        // including rule_redirect, and without virtualServer.hosts no topology is posted.
        AgentStandIn agent = runOneCycle(extensions(f5, "virtualServer.hosts", null, "monitoredRules", null));

        assertEquals(Long.valueOf(40), metrics.get("F5|Rules|Common_vs_web|Common_rule_redirect:Total Executions"));
        assertFalse(agent.posts.containsKey(TOPOLOGY));
    }

    @Test
    public void unparsableMetricsXmlStopsOnlyTheExtension() throws Exception {
        File extensions = extensions(f5);
        Files.write(new File(extensions, "F5LTMExtension/config/metrics.xml").toPath(), "<stats".getBytes());
        AgentStandIn agent = new AgentStandIn(extensions);
        F5StatisticsCollectorInvoker invoker = new F5StatisticsCollectorInvoker();
        // Not runOneCycle, because no configuration post ever comes; instead the log is polled for
        // up to 100 × 100 ms, which is 10 s.
        invoker.IAgentService_startService(agent, new HashMap());
        for (int i = 0; i < 100 && !log.toString().contains("unable to parse"); i++) {
            Thread.sleep(100);
        }
        invoker.IAgentService_stopService(agent);

        assertTrue(log.toString().contains("ERROR Error in metrics.xml, unable to parse. Stopping the Extension"));
        // Nothing was recorded or posted before the extension stopped.
        assertTrue(metrics.isEmpty() && agent.posts.isEmpty());
    }

    @Test
    public void wrongPasswordRecordsNothing() throws Exception {
        // its own F5, so that no credentials are cached for it
        HttpsServer other = F5StandIn.start(0, "admin", "secret", new File("stubs/f5-data"));
        try {
            runOneCycle(extensions(other, "password", "wrong"));
        } finally {
            other.stop(0);
        }
        assertTrue(log.toString().contains("ERROR Unable to reach F5"));
        assertTrue(metrics.toString(), metrics.isEmpty());
    }

    @Test
    public void missingHostSchedulesNothing() throws Exception {
        F5StatisticsCollectorInvoker invoker = new F5StatisticsCollectorInvoker();
        // An empty host is rejected at start: no scheduler is made, so ses stays null and stop is
        // never called.
        invoker.IAgentService_startService(new AgentStandIn(extensions(f5, "host", "")), new HashMap());

        assertNull(invoker.ses);
        assertTrue(log.toString().contains("ERROR Invalid F5 Hostname provided"));
    }

    /** Starts the extension, waits for its configuration post, stops it and waits for the cycle's end. */
    private static AgentStandIn runOneCycle(File extensions) throws Exception {
        AgentStandIn agent = new AgentStandIn(extensions);
        F5StatisticsCollectorInvoker invoker = new F5StatisticsCollectorInvoker();
        invoker.IAgentService_startService(agent, new HashMap());
        // Polls for the configuration post for up to 300 × 100 ms, which is 30 s. On timeout the
        // loop just ends, and the caller's assertions then report what is missing.
        for (int i = 0; i < 300 && !agent.posts.containsKey(CONFIGURATION); i++) {
            Thread.sleep(100);
        }
        invoker.IAgentService_stopService(agent);
        // Stopping alone does not wait; awaitTermination gives the running cycle 10 s to finish
        // before metrics are read, and it needs ses to be non-null.
        assertTrue(invoker.ses.awaitTermination(10, TimeUnit.SECONDS));
        return agent;
    }

    /** A copy of the shipped F5LTMExtension folder pointing at the given F5, with the settings changed (null removes one). */
    private static File extensions(HttpsServer f5, String... settings) throws Exception {
        File extensions = Files.createTempDirectory("extensions").toFile();
        new File(extensions, "F5LTMExtension/config").mkdirs();
        // Only metrics.xml and the icon are copied, from F5LTMExtension under the working
        // directory, so the tests must run from the project root.
        for (String name : new String[] { "config/metrics.xml", "config/TYPE-F5.svg" }) {
            Files.copy(new File("F5LTMExtension", name).toPath(), new File(extensions, "F5LTMExtension/" + name).toPath());
        }
        Properties bundle = load(new File("F5LTMExtension/bundle.properties"));
        // The port always points at the given server's port, whatever the shipped file says.
        bundle.setProperty("introscope.agent.f5.port", String.valueOf(f5.getAddress().getPort()));
        // Settings come as name and value pairs under introscope.agent.f5., so ("password",
        // "wrong") sets introscope.agent.f5.password=wrong, and a null value removes the key.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] == null) {
                bundle.remove("introscope.agent.f5." + settings[i]);
            } else {
                bundle.setProperty("introscope.agent.f5." + settings[i], settings[i + 1]);
            }
        }
        FileOutputStream out = new FileOutputStream(new File(extensions, "F5LTMExtension/bundle.properties"));
        bundle.store(out, null);
        out.close();
        return extensions;
    }

    private static Properties load(File file) throws Exception {
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(file);
        properties.load(in);
        in.close();
        return properties;
    }
}
