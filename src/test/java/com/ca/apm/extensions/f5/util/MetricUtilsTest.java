/*
 * Checks MetricUtils name formatting and the path from makeMetric through a MetricFeedBundle to an
 * HTTP metric feed. The feed is a local HttpServer that keeps each body it receives and answers
 * with a status the test can change.
 */
package com.ca.apm.extensions.f5.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.apm.extensions.f5.F5StatisticsCollectorInvoker;
import com.ca.apm.extensions.f5.util.jaxb.Metric;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import javax.xml.bind.JAXB;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AgentStandIn;

public class MetricUtilsTest {

	@BeforeClass
	public static void agentLogger() throws Exception {
		File extensions = Files.createTempDirectory("extensions").toFile();
		new File(extensions, "F5LTMExtension").mkdir();
		new File(extensions, "F5LTMExtension/bundle.properties").createNewFile();
		// The static logger is set to an AgentStandIn's feedback, which prints to System.out,
		// where the last assertion looks for the error. AgentStandIn's constructor needs
		// bundle.properties to exist, hence the empty file.
		F5StatisticsCollectorInvoker.logger = new AgentStandIn(extensions).IAgent_getModuleFeedback();
	}

	@Test
	public void formatMetricNameReplacesAndTrimsOnce() {
		// Each '~' and ':' becomes '_', then one '_' is cut from each end: "::a~~" gives "__a__"
		// and then "_a_".
		assertEquals("Common_web1_80", MetricUtils.formatMetricName("~Common~web1:80"));
		assertEquals("_a_", MetricUtils.formatMetricName("::a~~"));
	}

	@Test
	public void madeMetricsArriveAtTheMetricFeed() throws Exception {
		final StringBuilder received = new StringBuilder();
		// An array, so the anonymous handler sees the status when the test changes it later.
		final int[] answer = { 200 };
		HttpServer feed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		feed.createContext("/apm/metricFeed", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				InputStream in = exchange.getRequestBody();
				for (int b = in.read(); b >= 0; b = in.read())
					received.append((char) b);
				exchange.sendResponseHeaders(answer[0], -1);
				exchange.close();
			}
		});
		feed.start();
		URL url = new URL("http://localhost:" + feed.getAddress().getPort() + "/apm/metricFeed");
		Metric metric = JAXB.unmarshal(new StringReader("<metric><converter label='available'/></metric>"), Metric.class);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			MetricFeedBundle mfb = new MetricFeedBundle();
			// "42" passes through as is; a value equal to the converter label, ignoring case,
			// gives 1, and any other text gives 0.
			MetricUtils.makeMetric("F5|Pools|a:Count", "42", mfb, metric);
			MetricUtils.makeMetric("F5|Pools|a:Up", "AVAILABLE", mfb, metric);
			MetricUtils.makeMetric("F5|Pools|b:Up", "offline", mfb, metric);
			MetricUtils.deliverMetrics(mfb, url);
			assertEquals("{\"metrics\":[{\"type\":\"LongCounter\",\"name\":\"F5|Pools|a:Count\",\"value\":\"42\"},"
					+ "{\"type\":\"LongCounter\",\"name\":\"F5|Pools|a:Up\",\"value\":\"1\"},"
					+ "{\"type\":\"LongCounter\",\"name\":\"F5|Pools|b:Up\",\"value\":\"0\"}]}", received.toString());

			// A 500 answer is logged as an error and not thrown, so the test goes on to the
			// assertion.
			answer[0] = 500;
			System.setOut(new PrintStream(log, true));
			MetricUtils.deliverMetrics(mfb, url);
		} finally {
			System.setOut(out);
			feed.stop(0);
		}
		assertTrue(log.toString(), log.toString().contains("ERROR error in writing"));
	}
}
