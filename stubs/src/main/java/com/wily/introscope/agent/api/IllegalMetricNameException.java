package com.wily.introscope.agent.api;

/**
 * Stand-in for the agent's error on a metric name it cannot take.
 */
public class IllegalMetricNameException extends Exception {

    public IllegalMetricNameException(String message) {
        super(message);
    }
}
