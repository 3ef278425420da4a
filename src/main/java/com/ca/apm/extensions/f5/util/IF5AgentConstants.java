/*
 * Holds shared constants: agent property keys for the F5 connection and monitoring settings,
 * resource file names, the REST URL template, and the characters used to clean metric names.
 */
package com.ca.apm.extensions.f5.util;

public interface IF5AgentConstants {
	
	
	static final String METRIC_PREFIX = "F5|" ;
	static final String F5_HOST = "introscope.agent.f5.host" ;
	static final String F5_PORT = "introscope.agent.f5.port" ;
	static final String F5_USER = "introscope.agent.f5.user" ;
	static final String F5_PASSWORD = "introscope.agent.f5.password" ;
	static final String F5_UPDATE_INTERVAL_PROPERTY = "introscope.agent.f5.update.interval" ;
	static final boolean F5_AUTH = true ;
	static final String F5_VIRTUAL_SERVERS = "introscope.agent.f5.virtualServer.hosts" ;
	static final String F5_RULES_MONITORED = "introscope.agent.f5.monitoredRules" ;
	
	static final String F5_SKIP_MONITORING = "introscope.agent.f5.skipMonitorOn" ;
	
	static final String F5_DIRECTORY_NAME = "F5LTMExtension" ;
	static final String F5_CONFIG_DIRECTORY_NAME = "config" ;
	
	
	static final String REQUEST_METHOD_GET = "GET" ;
	/**
	 * String.format fills this with the host and then the port; both placeholders take strings.
	 */
	static final String BASE_REST_URL = "https://%s:%s/" ;
	
	static final String METRIC_FILE = "/metrics.xml" ;
	static final String LOGO_SVG = "/TYPE-F5.svg" ;
	
	static final String RULES_LABEL = "Rules" ;
	static final String BUNDLE_FILENAME = "bundle.properties" ;
	
	
	/**
	 * Evaluates to colon, comma, tilde. Split on the comma, it yields the two characters that
	 * formatMetricName replaces: colon and tilde.
	 */
	static final String METRIC_NAME_FORMATTERS = ":"+","+"~" ;
	static final String METRIC_NAME_TRIMMERS = "_" ;
	static final String REPLACER = "_" ;
	
	static final String WILY_PROPERTY_PREFIX = "introscope.agent." ;

}
