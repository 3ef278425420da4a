package com.wily.introscope.agent;

import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.io.ExtendedFile;

import java.util.Properties;

/**
 * Stand-in for the APM agent as the extension sees it. stubs.AgentStandIn implements it.
 */
public interface IAgent {

    IModuleFeedbackChannel IAgent_getModuleFeedback();

    Properties IAgent_getIndexedProperties();

    ExtensionAdministrator IAgent_getExtensionAdministrator();

    boolean IAgent_isIsengardEnabled();

    ServerConnection IAgent_getIsengardServerConnection();

    String[] IAgent_getHostProcessAgentTriplet();

    interface ExtensionAdministrator {
        ExtendedFile getOptionalExtensionDirectory();
    }

    interface ServerConnection {
        /** null while no Enterprise Manager is connected */
        ConnectedServer getConnectedServer();
    }

    interface ConnectedServer {
        PostOffice getPostOffice();
    }

    /** The channel to the Enterprise Manager that posts go through. */
    interface PostOffice {
        RemoteHttpResponse post(String path, String body);
    }
}
