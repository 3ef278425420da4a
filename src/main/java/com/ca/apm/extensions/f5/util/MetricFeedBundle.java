/*
 * Builds the body of one metric-feed post in memory: each addMetric appends one object to the
 * metrics array in call order, and toString serializes the whole tree.
 */
package com.ca.apm.extensions.f5.util;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * The metrics sent in one post to the Agent's metric feed, as
 * {"metrics":[{"type":"LongCounter","name":"...","value":"..."},...]}
 */
public class MetricFeedBundle {

	private final ObjectNode bundle = JsonNodeFactory.instance.objectNode();

	/**
	 * Created inside bundle, so objects added to it later show in bundle's output.
	 */
	private final ArrayNode metrics = bundle.putArray("metrics");

	public void addMetric(String type, String name, String value) {
		ObjectNode metric = metrics.addObject();
		metric.put("type", type);
		metric.put("name", name);
		metric.put("value", value);
	}

	@Override
	public String toString() {
		return bundle.toString();
	}
}
