package com.ca.apm.extensions.f5;

import com.ca.apm.extensions.f5.atc.TopologyReporter;
import com.ca.apm.extensions.f5.util.Aggregator;
import com.ca.apm.extensions.f5.util.IF5AgentConstants;
import com.ca.apm.extensions.f5.util.JsonUtils;
import com.ca.apm.extensions.f5.util.MetricUtils;
import com.ca.apm.extensions.f5.util.jaxb.Metric;
import com.ca.apm.extensions.f5.util.jaxb.Stat;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.api.DataRecorderFactory;
import com.wily.introscope.agent.api.IllegalMetricNameException;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * F5Client: this class fetches the statistics from the F5 REST API and sends the metrics to Wily Agent
 */
public class F5StatisticsCollector {

    private String[] f5Virtualservers;
    private String serverPrefix = IF5AgentConstants.METRIC_PREFIX;

    static IModuleFeedbackChannel logger = F5StatisticsCollectorInvoker.logger;
    private static String atcVertexId;
    private static String atcVersion;

    public IAgent agent;
    public F5Configuration f5Config;

    private Map<String, List<String>> metricMap = new HashMap<String, List<String>>();
    private Map<String, List<String>> alertMap = new HashMap<String, List<String>>();
    private Map<String, Long> aggregateInputMap = new HashMap<String, Long>();

    public F5StatisticsCollector(IAgent agent, F5Configuration f5Config) {
        this.agent = agent;
        this.f5Config = f5Config;
    }

    /**
     * This method is an iterative method invoked by Wokrer thread
     */
    public void reportF5Statistics() {
        collectMetrics();
        pushATCConfigurationAndTopology();
        aggregate();
    }

    private void collectMetrics() {
        // The device's certificate and host name are checked by the JVM's defaults, so the agent JVM's
        // trust store (javax.net.ssl.trustStore) must hold the device's certificate
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Stat.Stats.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            Stat.Stats metricXml = (Stat.Stats) jaxbUnmarshaller.unmarshal(f5Config.getMetricFile());

            Stat[] stats = metricXml.getStats();
            if (stats != null) {
                // Recording this in a class global to make this information
                // available for report generation
                F5StatisticsCollector.atcVertexId = metricXml.getVertexId();
                F5StatisticsCollector.atcVersion = metricXml.getVersion();
                queryF5(stats, null, null);
            } else {
                logger.error("Error in metrics.xml, Stat not defined correctly");
                return;
            }
        } catch (JAXBException jaxbException) {
            logger.error("Error in metrics.xml, unable to parse. Stopping the Extension"
                    + jaxbException.getMessage());
            throw new IllegalStateException(jaxbException);
        } catch (Exception e) {
            logger.error(e.getMessage());
            return;
        }
    }

    /**
     * This method queries the F5 URL for metrics recoriding, will parse the metrics and invoke itself recursively till all the metrics are
     * parsed
     *
     * @param stats Stat URLs are fetched either from the metrics definitions(currently its URL) or as in case of Poolmembers or rules from the
     *            component response itself
     * @param parentLabel Field on the component which is parent, some components are alias namea, some are name of the object. Some componets like
     *            Virtual servers & pools don't have parent, in that case parent field is null
     * @param parentMap The components are moved back to caller in a Map
     * @throws Exception
     */
    private void queryF5(Stat[] stats, String parentLabel, Map<String, JsonNode> parentMap) throws Exception {

        logger.info("Started Querying F5 API");
        if (stats != null) {
            if (parentLabel == null) {
                parentLabel = "";
            }
            for (Stat s : stats) {
                // Check if any property is set to avoid monitoring the
                // component
                if (needMonitoring(s, null)) {
                    String path = s.getUrl();
                    if (path != null) {
                        if (path.contains("$PARENT_NAME")) {
                            path = path.replace("$PARENT_NAME", parentLabel);
                        }

                        URL url = new URL(String.format(IF5AgentConstants.BASE_REST_URL, f5Config.getHost(), f5Config.getPort()) + path);
                        String response = MetricUtils.processGetRequest(url, IF5AgentConstants.F5_AUTH, f5Config.getUser(), f5Config.getPassword());

                        ObjectMapper mapper = new ObjectMapper();
                        if (response == null) {
                            logger.error("Unable to reach F5, either environment details provided are not valid or environment is down");
                            return;
                        }
                        JsonNode node = mapper.readValue(response, JsonNode.class); // will convert response to JSON
                        processJsonNode(node, s, parentLabel);
                    } else {
                        // Following is the case of PoolMembers and Rules, no
                        // need to make a F5 query on Poolmember or Rule level
                        // URL so using the values fetched by the Parent
                        // component directly from the parent response.
                        processJsonNode(parentMap.get(parentLabel), s, parentLabel);
                    }
                }
            }
        } else {
            throw new Exception("Error in metrics.xml, Stats not defined correctly");
        }

    }

    /**
     * The methods checks if the monitoring needs to be done
     *
     * @param element
     *            : check is stat or Metric object
     * @param name
     *            : name of the component
     * @return true if the component needs to be monitored
     */
    private boolean needMonitoring(Object element, String name) {

        if (element instanceof Stat) {

            Stat stat = (Stat) element;

            // Check if any property is set to avoid monitoring the component
            String componentName = stat.getComponentName();

            // Do not monitor if component name is null or zero length
            if (componentName == null || componentName.length() == 0) {
                logger.error("ComponentName is not valid in the F5 definition. Hence not monitoring the component with URL : " + stat.getUrl());
                return false;
            }
            String[] skipMonitoring = f5Config.getSkipMonitorOn();

            if (skipMonitoring != null) {

                for (String s : skipMonitoring) {
                    logger.debug("Validating if the component " + componentName + ", is to be skipped");
                    if (componentName.equalsIgnoreCase(s) || componentName.startsWith(s) || componentName.endsWith(s)) {
                        logger.debug(componentName
                                + ", is found in the skip list. Hence not querying the F5 for the metrics of this component");
                        return false;
                    }
                }
                // Call the isRuleMonitored() but its assured componentName is
                // not null
                return this.isRuleMonitored(name, componentName);
            } else {
                // Skip monitoring is empty or null
                // Call the isRuleMonitored() but its assured componentName is
                // not null
                return this.isRuleMonitored(name, componentName);
            }
        }
        return false;
    }

    /**
     *
     * @param name Name of the rule
     * @param componentName Component being monitored
     * @return true if it needs to be monitored
     */
    private boolean isRuleMonitored(String name, String componentName) {
        if (componentName.equalsIgnoreCase(IF5AgentConstants.RULES_LABEL)) {
            logger.debug("iRule "
                    + name + ", is found in the to be monitored rule list. Hence the metrics of it are reported");
            String[] rulesMonitored = f5Config.getRulesMonitored();
            if (rulesMonitored != null && name != null) {
                for (String rule : rulesMonitored) {
                    if (name.indexOf(rule) >= 0) {
                        return true;
                    }
                }
            } else {
                // This means no rules are explicitly specified, hence all
                // rules will be monitored, not doing anything/
                return true;
            }
            // None of the monitored rules matched this rule
            return false;
        }
        // It means the componentName is other than rule, which is already
        // verified in the calling method, hence if we reached here means we
        // should monitor.
        return true;
    }

    /**
     * The Response from F5 Query is received as Json Nodes, the same will be recursively parsed till we get to the lowest level metric
     *
     * @param jnode Node which is parsed
     * @param stat The stat which corresponds to the node parsed.
     * @param parent Parent field of the component, see description of same parameter in qureyF5()
     * @throws Exception
     */
    private void processJsonNode(JsonNode jnode, Stat stat, String parent) throws Exception {
        if (jnode != null) {

            Map<String, JsonNode> childMap = JsonUtils.getChildren(jnode, stat);
            if (childMap != null && !childMap.isEmpty()) {
                Metric[] metrics = stat.getMetrics();
                for (Map.Entry<String, JsonNode> e : childMap.entrySet()) {

                    String name = e.getKey();
                    String rawName = name;
                    // check if the component being processed should be
                    // monitored, for monitoring specific rules.
                    if (!this.needMonitoring(stat, name)) {
                        // Skipping the un-necessary monitoring
                        continue;
                    }

                    name = MetricUtils.formatMetricName(name);
                    parent = MetricUtils.formatMetricName(parent);
                    JsonNode statNode = e.getValue(); // stat node which is
                                                      // processed for to parse
                                                      // metrics.

                    // Parse the node to record the metrics
                    for (Metric md : metrics) {

                        String path = getMetricName(stat.getComponentName(), parent, name, md.getMetricName());
                        // Call to record the metric
                        iterateAndReportMetrics(path, statNode, md, stat);
                    }

                    // Recursively invoke it since currentMap has more drill
                    // down
                    if (stat.getStats() != null) {
                        queryF5(stat.getStats(), rawName, childMap);
                    }
                }
            } else {
                logger.error("Unxepected/Empty response for URL: " + stat.getUrl() + ", \n Response: "
                        + stat.getChildren());
            }
        } else {
            logger.error("Error in getting the response for the URL: " + stat.getUrl());
            logger.error("\n Invoking the next url");
        }
    }

    /**
     * Creates the metric name based on componentName and the metricName
     */
    private String getMetricName(String componentName, String parent, String name, String metricName) {
        boolean parentInComponentName = false;
        if (componentName.contains("$PARENT_LABEL")) {
            componentName = componentName.replace("$PARENT_LABEL", parent);
            parentInComponentName = true;
        }
        return serverPrefix.concat(componentName + "|" + ((!parentInComponentName && parent != null && parent != "") ? parent + "|" : "") + name + metricName);
    }

    /**
     * Reads the metric value from the node and reports it to the agent, collecting ATC and aggregation data on the way
     */
    private void iterateAndReportMetrics(String path, JsonNode jn, Metric metric, Stat stat) {
        long value = 0;
        try {
            String[] metricName = metric.getMetricPath().split("\\|");
            try {
                value = Long.parseLong(JsonUtils.getTextValue(jn, metricName));
            } catch (NumberFormatException nfe) {
                logger.warn("Error in converting metric value, setting it to 1");
                value = 1;
            }

            logger.debug("Preparing Metric for path : " + path);
            logger.debug("Prepared Metrics pushing them to Agent, path: " + path + ", with value : " + value);
            if (stat.isAtcMetric() && metric.isAtcMetric()) {
                addMetricFormatters(path);
            }
            if (stat.isAtcAlert() && metric.isAtcAlert()) {
                addAlertMappers(path);
            }

            DataRecorderFactory.createLongAverageDataRecorder(path).recordDataPoint(value);
            // Using this extra map to be used for aggregation
            if (stat.isAggregate() && metric.isAggregate()) {
                aggregateInputMap.put(path, value);
            }
        } catch (IllegalMetricNameException imne) {
            logger.error("Error in reporting individual metrics, for the metric path : " + path + ", with value : " + value
                    + imne.getMessage());
        } catch (Exception e) {
            logger.error("Error in reporting individual metrics : " + e.getMessage());
        }
    }

    Map<String, Aggregator> aggregateMap = new HashMap<String, Aggregator>();

    private void aggregate() {
        Iterator<Map.Entry<String, Long>> it = aggregateInputMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> thisEntry = it.next();
            String key = thisEntry.getKey();
            String mapKey = key.substring(0, key.lastIndexOf("|")).concat(key.substring(key.lastIndexOf(":")));
            long value = thisEntry.getValue();
            if (!aggregateMap.containsKey(mapKey)) {
                aggregateMap.put(mapKey, new Aggregator(value));
            } else {
                aggregateMap.get(mapKey).storeValues(value);
            }
        }

        Iterator<Map.Entry<String, Aggregator>> itAg = aggregateMap.entrySet().iterator();
        while (itAg.hasNext()) {
            Map.Entry<String, Aggregator> thisEntry = itAg.next();
            String path = thisEntry.getKey();
            long value = thisEntry.getValue().average();
            try {
                DataRecorderFactory.createLongAverageDataRecorder(path).recordDataPoint(value);
            } catch (IllegalMetricNameException imne) {
                logger.error("Error in reporting aggregate metrics, for the metric path : " + path + ", with value : " + value
                        + imne.getMessage());
            } catch (Exception e) {
                logger.error("Error in reporting aggregate metrics : " + e.getMessage());
            }
        }
    }

    private void addAlertMappers(String path) {
        List<String> metricNames = new ArrayList<String>();
        if (alertMap.get(path.substring(0, path.lastIndexOf(":"))) == null) {
            metricNames.add(path);
            alertMap.put(path.substring(0, path.lastIndexOf(":")), metricNames);
        } else {
            metricNames = alertMap.get(path.substring(0, path.lastIndexOf(":")));
            metricNames.add(path);
            alertMap.put(path.substring(0, path.lastIndexOf(":")), metricNames);
        }
    }

    // Constructing the Metric Format Map required for the ATC Configuration
    private void addMetricFormatters(String path) {
        List<String> metricNames = new ArrayList<String>();
        if (metricMap.get(path.substring(0, path.lastIndexOf("|"))) == null) {
            // this is a new path, we need to add it in the metric map as well
            // as a new metric
            if (!metricNames.contains(path.substring(path.lastIndexOf(":") + 1))) {
                // Storing only the metric name. Not already there in the map
                // (This code is logically not required, did the same for not
                // missing any condition and not optimizing)
                metricNames.add(path.substring(path.lastIndexOf(":") + 1));
            }
            metricMap.put(path.substring(0, path.lastIndexOf("|")), metricNames);
        } else {
            // We have collected few metrics and are starting to collect new set
            // of metrics which would be part of same format specifier
            metricNames = metricMap.get(path.substring(0, path.lastIndexOf("|")));
            if (!metricNames.contains(path.substring(path.lastIndexOf(":") + 1))) {
                // Storing only the metric name. Not already there in the map
                metricNames.add(path.substring(path.lastIndexOf(":") + 1));
            }
            metricMap.put(path.substring(0, path.lastIndexOf("|")), metricNames);
        }
    }

    private void pushATCConfigurationAndTopology() {
        logger.debug("Attempting to repot ATC Configuration and Topology");
        List<String> formatSpecifier = new ArrayList<String>();
        List<String> alertMapper = new ArrayList<String>();

        Iterator<Map.Entry<String, List<String>>> it = metricMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<String>> thisEntry = it.next();
            try {
                String key = thisEntry.getKey();
                // This string has component name pipe followed by metric prefix
                String featureName = key.substring(key.indexOf("|") + 1) + " Metrics";
                formatSpecifier.add(TopologyReporter.createPerformanceSpecifier(featureName, key, thisEntry.getValue()));
            } catch (IOException ioe) {
                logger.error("Error in adding metric specifiers required for preparing ATC Configuration : " + ioe.getMessage());
            }
        }

        Iterator<Map.Entry<String, List<String>>> itAlert = alertMap.entrySet().iterator();
        while (itAlert.hasNext()) {
            Map.Entry<String, List<String>> thisEntry = itAlert.next();
            List<String> alerts = thisEntry.getValue();
            alertMapper.addAll(alerts);
        }
        logger.debug("Reporting ATC Configuration with version: " + atcVersion + " and id: " + atcVertexId);

        if (TopologyReporter.reportConfiguration(agent, atcVersion, formatSpecifier, alertMapper, atcVertexId)) {
            logger.debug("Reporting ATC Configuration successful, any changes in configuration will not be considered unless version is changed");
        }

        logger.debug("Reporting ATC Topology for id: " + atcVertexId);
        f5Virtualservers = f5Config.getVirtualhosts();
        for (String vServer : f5Virtualservers) {
            TopologyReporter.reportTopology(agent, vServer, atcVertexId);
            logger.debug("Reporting ATC Topology successful for virtual server : " + vServer);
        }
    }

}
