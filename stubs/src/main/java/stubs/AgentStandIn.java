package stubs;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IDynamicService;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.io.ExtendedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the APM agent that loads the extension, with an in-memory Enterprise Manager.
 * Its properties are EXTENSIONS_DIR/F5LTMExtension/bundle.properties, its optional extension
 * directory is EXTENSIONS_DIR, and each post to the EM is kept in posts and printed.
 *
 * Usage: java stubs.AgentStandIn EXTENSIONS_DIR SERVICE_CLASS SECONDS
 * creates SERVICE_CLASS, starts it, waits SECONDS and stops it.
 */
public class AgentStandIn implements IAgent, IAgent.ServerConnection, IAgent.ConnectedServer, IAgent.PostOffice {

    /** The in-memory EM: each body posted, under its path, in the order received. */
    public final Map<String, List<String>> posts = new ConcurrentHashMap<String, List<String>>();

    private final Properties properties = new Properties();
    private final ExtendedFile extensionsDir;

    private final IModuleFeedbackChannel feedback = new IModuleFeedbackChannel() {
        public void info(Module module, String message) {
            System.out.println("INFO [" + module.getName() + "] " + message);
        }

        public void info(String message) {
            System.out.println("INFO " + message);
        }

        public void warn(String message) {
            System.out.println("WARN " + message);
        }

        public void error(String message) {
            System.out.println("ERROR " + message);
        }

        // Debug lines are dropped and isDebugEnabled is fixed at false here, unlike an agent set
        // to debug logging, so the extension's debug output never shows.
        public void debug(String message) {
        }

        public boolean isDebugEnabled() {
            return false;
        }
    };

    public AgentStandIn(File extensionsDir) throws IOException {
        this.extensionsDir = new ExtendedFile(extensionsDir.getAbsolutePath());
        InputStream in = new FileInputStream(new File(extensionsDir, "F5LTMExtension/bundle.properties"));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    public static void main(String[] args) throws Exception {
        AgentStandIn agent = new AgentStandIn(new File(args[0]));
        IDynamicService service = (IDynamicService) Class.forName(args[1]).newInstance();
        service.IAgentService_startService(agent, new HashMap());
        Thread.sleep(Long.parseLong(args[2]) * 1000);
        service.IAgentService_stopService(agent);
    }

    public IModuleFeedbackChannel IAgent_getModuleFeedback() {
        return feedback;
    }

    public Properties IAgent_getIndexedProperties() {
        return properties;
    }

    public ExtensionAdministrator IAgent_getExtensionAdministrator() {
        return new ExtensionAdministrator() {
            public ExtendedFile getOptionalExtensionDirectory() {
                return extensionsDir;
            }
        };
    }

    /**
     * Isengard is always on and the EM is always connected here, whatever the properties say.
     */
    public boolean IAgent_isIsengardEnabled() {
        return true;
    }

    public ServerConnection IAgent_getIsengardServerConnection() {
        return this;
    }

    public ConnectedServer getConnectedServer() {
        return this;
    }

    public PostOffice getPostOffice() {
        return this;
    }

    public String[] IAgent_getHostProcessAgentTriplet() {
        try {
            return new String[] { InetAddress.getLocalHost().getHostName(), "Java", "AgentStandIn" };
        } catch (IOException e) {
            return new String[] { "localhost", "Java", "AgentStandIn" };
        }
    }

    public RemoteHttpResponse post(String path, String body) {
        List<String> bodies = posts.get(path);
        if (bodies == null) {
            bodies = new CopyOnWriteArrayList<String>();
            posts.put(path, bodies);
        }
        bodies.add(body);
        System.out.println("EM POST " + path + " " + body);
        // Every post is answered 200 OK with an empty body, whatever the path or body, unlike a
        // real EM, which can answer with an error.
        return new RemoteHttpResponse(200, "OK", "");
    }
}
