package com.wily.introscope.agent.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the agent's metric recorders: keeps the last value recorded under each metric
 * name (see values()) and prints each data point as "METRIC name = value".
 */
public class DataRecorderFactory {

    private static final Map<String, Long> VALUES = new ConcurrentHashMap<String, Long>();

    public static LongRecorder createLongAverageDataRecorder(String name) throws IllegalMetricNameException {
        // A metric name is a resource path and a metric, joined by ':'
        if (name == null || name.indexOf(':') < 0) {
            throw new IllegalMetricNameException("Not a metric name: " + name);
        }
        return new LongRecorder(name);
    }

    /** The last value recorded under each metric name. */
    public static Map<String, Long> values() {
        return VALUES;
    }

    public static class LongRecorder {

        private final String name;

        LongRecorder(String name) {
            this.name = name;
        }

        public void recordDataPoint(long value) {
            VALUES.put(name, value);
            System.out.println("METRIC " + name + " = " + value);
        }
    }
}
