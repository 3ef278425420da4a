package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

/**
 * Stand-in for the agent's dynamic service: what the agent starts and stops.
 */
public interface IDynamicService {

    int IAgentService_getServiceVersion();

    void IAgentService_startService(IAgent agent, Map arguments) throws Exception;

    void IAgentService_stopService(IAgent agent) throws Exception;
}
