package com.ca.apm.extensions.f5.util;

import com.ca.apm.extensions.f5.util.jaxb.Stat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class JsonUtils {

	/**
	 * Follows the stat's children path ("|" separated) in the node and returns the fields found
	 * there, name to node, in document order. Returns null where the path is absent.
	 */
	public static Map<String, JsonNode> getChildren(JsonNode node, Stat stat) {
		if (stat.getChildren() != null)
			node = follow(node, stat.getChildren().split("\\|"));
		if (node == null)
			return null;

		Map<String, JsonNode> children = new LinkedHashMap<String, JsonNode>();
		Iterator<Map.Entry<String, JsonNode>> fields = node.getFields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			children.put(field.getKey(), field.getValue());
		}
		return children;
	}

	/**
	 * Follows the path in the node and returns the text of the value found, null where absent.
	 */
	public static String getTextValue(JsonNode node, String[] path) {
		node = follow(node, path);
		return node == null ? null : node.asText();
	}

	private static JsonNode follow(JsonNode node, String[] path) {
		for (int i = 0; node != null && i < path.length; i++)
			node = node.get(path[i]);
		return node;
	}
}
