package com.wily.introscope.spec.server.appmap.remotehttp;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

/**
 * Stand-in for the agent's HTTP client to the Enterprise Manager: hands each post to the
 * connected server's post office.
 */
public class RemoteHttpCallClient {

    private final IAgent.PostOffice postOffice;

    public RemoteHttpCallClient(IAgent.PostOffice postOffice) {
        this.postOffice = postOffice;
    }

    public RemoteHttpResponse doPost(String path, String body, Map<String, String> headers) {
        return postOffice.post(path, body);
    }
}
