/*
 * Starts the F5 monitoring service inside the agent and schedules its repeated collection. At
 * start it reads host, port, user and password from the agent's indexed properties and stops at
 * the first one that is missing or empty. It encrypts a plain password and writes it back, and
 * builds an F5Configuration from these properties. It then schedules a separately constructed
 * invoker on a one-thread executor. Each tick builds a new F5StatisticsCollector and calls
 * reportF5Statistics, and stopping the service shuts the executor down.
 */
package com.ca.apm.extensions.f5;

import com.ca.apm.extensions.f5.util.CommonEncryptionProvider;
import com.ca.apm.extensions.f5.util.IF5AgentConstants;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IDynamicService;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.io.ExtendedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Worker thread which invokes the F5StatisticsCollector
 */
public class F5StatisticsCollectorInvoker implements Runnable, IDynamicService {

    /**
     * Assigned in IAgentService_startService; F5StatisticsCollector copies this static into its
     * own logger when that class is first loaded, so it must be set before the first run.
     */
    public static IModuleFeedbackChannel logger;

    public static final Module kModule = new Module("F5LTM Monitor");
    /**
     * Replaced on every run, so the collector's metric, alert and aggregation maps start empty
     * each cycle.
     */
    private F5StatisticsCollector collector;
    /**
     * Interval between runs in seconds, matching the TimeUnit.SECONDS passed to
     * scheduleAtFixedRate.
     */
    private static long sleepTime;

    public IAgent agent;
    public F5Configuration f5Config;
    String skipMonitoring;
    /**
     * Stays null until startService reaches the scheduling step, which stopService relies on.
     */
    ScheduledExecutorService ses;

    public F5StatisticsCollectorInvoker(IAgent pAgent, F5Configuration pF5Config) {
        agent = pAgent;
        f5Config = pF5Config;
    }

    /**
     * Leaves agent and f5Config null; startService schedules a second, configured instance rather
     * than filling this one.
     */
    public F5StatisticsCollectorInvoker() {
    }

    @Override
    public void run() {
        // A fresh collector per tick means nothing carries over between cycles except the
        // collector's static ATC id and version.
        collector = new F5StatisticsCollector(agent, f5Config);
        if (logger.isDebugEnabled()) {
            logger.debug("Invoking monitor client to collect metrics from F5 API");
        }
        collector.reportF5Statistics();
    }

    @Override
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    @Override
    public void IAgentService_startService(IAgent pAgent, Map pArg1) throws Exception {

        // Set first because every later step, including the collector's static logger copy,
        // depends on it.
        logger = pAgent.IAgent_getModuleFeedback();

        logger.info(kModule, "Starting F5LTM Monitoring application");
        ExtendedFile extensionDir = pAgent.IAgent_getExtensionAdministrator().getOptionalExtensionDirectory();
        String kConfigDir = new ExtendedFile(extensionDir.getAbsolutePath() + File.separator + IF5AgentConstants.F5_DIRECTORY_NAME + File.separator
                + IF5AgentConstants.F5_CONFIG_DIRECTORY_NAME).getAbsolutePath();
        String bundleFilePath = new ExtendedFile(extensionDir.getAbsolutePath() + File.separator + IF5AgentConstants.F5_DIRECTORY_NAME + File.separator
                + IF5AgentConstants.BUNDLE_FILENAME).getAbsolutePath();

        F5Configuration f5Config = new F5Configuration();

        // Each required-property check returns early without scheduling anything, so ses stays
        // null and stopService does nothing.
        if ((pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_HOST) == null)
                || pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_HOST).length() == 0) {
            logger.error("Invalid F5 Hostname provided, exiting the extension loading");
            return;
        }

        f5Config.setHost(pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_HOST));

        if ((pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_PORT) == null)
                || pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_PORT).length() == 0) {
            logger.error("Invalid F5 port provided, exiting the extension loading");
            return;
        }
        f5Config.setPort(pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_PORT));

        if ((pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_USER) == null)
                || pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_USER).length() == 0) {
            logger.error("Invalid F5 user provided, exiting the extension loading");
            return;
        }
        f5Config.setUser(pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_USER));

        if ((pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_PASSWORD) == null)
                || pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_PASSWORD).length() == 0) {
            logger.error("Invalid F5 user password provided, exiting the extension loading");
            return;
        }

        String passwordInConfig = pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_PASSWORD);
        logger.debug("Read the password from config");
        CommonEncryptionProvider cep = new CommonEncryptionProvider();
        String decryptedPassword;
        // The "[encT]" marker separates stored encrypted values from plain ones; substring(6)
        // removes exactly those six characters, e.g. "[encT]abc" is decrypted from "abc".
        if (!passwordInConfig.startsWith("[encT]")) {
            // Password is not encrypted, hence encrypting it
            String encryptedPassword = "[encT]" + cep.encrypt(passwordInConfig);
            logger.debug("Encrypted the password");
            // storing the password in same encrypted format as
            // with pre pended identifier "[encT]"
            decryptedPassword = passwordInConfig;
            // Writing the encrypted form back to the bundle file and agent properties makes the
            // next start take the decrypt branch; an IOException here leaves startService before
            // scheduling.
            updateBundleFile(bundleFilePath, IF5AgentConstants.F5_PASSWORD, encryptedPassword);
            pAgent.IAgent_getIndexedProperties().setProperty(IF5AgentConstants.F5_PASSWORD, encryptedPassword);
        } else {
            decryptedPassword = cep.decrypt(passwordInConfig.substring(6));
            if (logger.isDebugEnabled()) {
                logger.debug("decrypted the password in config");
            }
        }
        f5Config.setPassword(decryptedPassword);

        String virtualHosts = pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_VIRTUAL_SERVERS);
        // A missing or empty property yields an empty array, so the topology loop in the collector
        // reports nothing.
        f5Config.setVirtualhosts((virtualHosts == null) || (virtualHosts.length() == 0) ? new String[0] : virtualHosts.split(","));

        // Without monitored rules, all rules are monitored
        String monitoredRules = pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_RULES_MONITORED);
        // A null leaves rulesMonitored null, which the collector reads as monitoring every rule;
        // an empty string splits to one empty entry, which also matches every rule name through
        // indexOf.
        if (monitoredRules != null) {
            f5Config.setRulesMonitored(monitoredRules.split(","));
        }

        skipMonitoring = pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_SKIP_MONITORING);
        // Only non-empty values are split, since an empty entry would match every component
        // through startsWith("") and skip all monitoring.
        if ((skipMonitoring != null) && (skipMonitoring.length() > 0)) {
            f5Config.setSkipMonitorOn(skipMonitoring.split(","));
        }
        File file = new File(kConfigDir + IF5AgentConstants.METRIC_FILE);
        f5Config.setMetricFile(file);

        F5StatisticsCollectorInvoker invoker = new F5StatisticsCollectorInvoker(pAgent, f5Config);

        String f5queryInterval = pAgent.IAgent_getIndexedProperties().getProperty(IF5AgentConstants.F5_UPDATE_INTERVAL_PROPERTY);
        try {
            // A missing or non-numeric value makes parseLong throw NumberFormatException and falls
            // back to 300; a zero or negative value would instead make scheduleAtFixedRate throw
            // IllegalArgumentException.
            sleepTime = Long.parseLong(f5queryInterval);
        } catch (NumberFormatException e) {
            logger.error("Time Interval specified to query F5 API is not valid, setting it to 5 mins (300 millis seconds)");
            sleepTime = 300;
        }
        logger.debug("Inititlaized app properties read from agent profile for querying F5 API");

        // With one thread, runs never overlap; a run longer than the interval delays the next one.
        ses = new ScheduledThreadPoolExecutor(1);

        // Once the pool initilized we can schedule the tasks. This line
        // basically schedules the collector task to run every
        // sleepTime seconds
        ses.scheduleAtFixedRate(invoker, 0, sleepTime, TimeUnit.SECONDS);

    }

    /**
     * Loads every property, replaces only the given key and stores the whole set back into the
     * same file.
     */
    private void updateBundleFile(String bundleFilePath, String key, String encryptedPassword) throws IOException {
        FileInputStream in = new FileInputStream(bundleFilePath);
        Properties props = new Properties();
        props.load(in);
        in.close();

        FileOutputStream out = new FileOutputStream(bundleFilePath);
        props.setProperty(key, encryptedPassword);
        props.store(out, null);
        out.close();

    }

    @Override
    public void IAgentService_stopService(IAgent agent) throws Exception {

        // Covers stopping before a successful start and stopping twice.
        if ((ses == null) || ses.isShutdown()) {
            return;
        }
        logger.info(kModule, "F5LTM Monitoring application stopping");
        // shutdownNow interrupts a collection that is in progress and drops any pending run.
        ses.shutdownNow();
        logger.info(kModule, "F5LTM Monitoring application stopping complete");
    }
}
