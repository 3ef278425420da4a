package com.ca.apm.extensions.f5;

import com.ca.apm.extensions.f5.util.CommonEncryptionProvider;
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

    public static IModuleFeedbackChannel logger;

    public static final Module kModule = new Module("F5LTM Monitor");
    private F5StatisticsCollector collector;
    private static long sleepTime;

    public IAgent agent;
    public F5Configuration f5Config;
    String skipMonitoring;
    ScheduledExecutorService ses;

    public F5StatisticsCollectorInvoker(IAgent pAgent, F5Configuration pF5Config) {
        agent = pAgent;
        f5Config = pF5Config;
    }

    public F5StatisticsCollectorInvoker() {
    }

    @Override
    public void run() {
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

        logger = pAgent.IAgent_getModuleFeedback();

        logger.info(kModule, "Starting F5LTM Monitoring application");
        ExtendedFile extensionDir = pAgent.IAgent_getExtensionAdministrator().getOptionalExtensionDirectory();
        String kConfigDir = new ExtendedFile(extensionDir.getAbsolutePath() + File.separator + "F5LTMExtension" + File.separator
                + "config").getAbsolutePath();
        String bundleFilePath = new ExtendedFile(extensionDir.getAbsolutePath() + File.separator + "F5LTMExtension" + File.separator
                + "bundle.properties").getAbsolutePath();

        F5Configuration f5Config = new F5Configuration();

        if ((pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.host") == null)
                || pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.host").length() == 0) {
            logger.error("Invalid F5 Hostname provided, exiting the extension loading");
            return;
        }

        f5Config.setHost(pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.host"));

        if ((pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.port") == null)
                || pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.port").length() == 0) {
            logger.error("Invalid F5 port provided, exiting the extension loading");
            return;
        }
        f5Config.setPort(pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.port"));

        if ((pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.user") == null)
                || pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.user").length() == 0) {
            logger.error("Invalid F5 user provided, exiting the extension loading");
            return;
        }
        f5Config.setUser(pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.user"));

        if ((pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.password") == null)
                || pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.password").length() == 0) {
            logger.error("Invalid F5 user password provided, exiting the extension loading");
            return;
        }

        String passwordInConfig = pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.password");
        logger.debug("Read the password from config");
        CommonEncryptionProvider cep = new CommonEncryptionProvider();
        String decryptedPassword;
        if (!passwordInConfig.startsWith("[encT]")) {
            // Password is not encrypted, hence encrypting it
            String encryptedPassword = "[encT]" + cep.encrypt(passwordInConfig);
            logger.debug("Encrypted the password");
            // storing the password in same encrypted format as
            // with pre pended identifier "[encT]"
            decryptedPassword = passwordInConfig;
            updateBundleFile(bundleFilePath, "introscope.agent.f5.password", encryptedPassword);
            pAgent.IAgent_getIndexedProperties().setProperty("introscope.agent.f5.password", encryptedPassword);
        } else {
            decryptedPassword = cep.decrypt(passwordInConfig.substring(6));
            if (logger.isDebugEnabled()) {
                logger.debug("decrypted the password in config");
            }
        }
        f5Config.setPassword(decryptedPassword);

        String virtualHosts = pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.virtualServer.hosts");
        f5Config.setVirtualhosts((virtualHosts == null) || (virtualHosts.length() == 0) ? new String[0] : virtualHosts.split(","));

        // Without monitored rules, all rules are monitored
        String monitoredRules = pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.monitoredRules");
        if (monitoredRules != null) {
            f5Config.setRulesMonitored(monitoredRules.split(","));
        }

        skipMonitoring = pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.skipMonitorOn");
        if ((skipMonitoring != null) && (skipMonitoring.length() > 0)) {
            f5Config.setSkipMonitorOn(skipMonitoring.split(","));
        }
        File file = new File(kConfigDir + "/metrics.xml");
        f5Config.setMetricFile(file);

        F5StatisticsCollectorInvoker collector = new F5StatisticsCollectorInvoker(pAgent, f5Config);

        String f5queryInterval = pAgent.IAgent_getIndexedProperties().getProperty("introscope.agent.f5.update.interval");
        try {
            sleepTime = new Long(f5queryInterval);
        } catch (NumberFormatException e) {
            logger.error("Time Interval specified to query F5 API is not valid, setting it to 5 mins (300 millis seconds)");
            sleepTime = 300;
        }
        logger.debug("Inititlaized app properties read from agent profile for querying F5 API");

        ses = new ScheduledThreadPoolExecutor(1);

        // Once the pool initilized we can schedule the tasks. This line
        // basically schedules the collector task to run every
        // sleepTime seconds
        ses.scheduleAtFixedRate(collector, 0, sleepTime, TimeUnit.SECONDS);

    }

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

        if ((ses == null) || ses.isShutdown()) {
            return;
        }
        logger.info(kModule, "F5LTM Monitoring application stopping");
        ses.shutdownNow();
        logger.info(kModule, "F5LTM Monitoring application stopping complete");
    }
}
