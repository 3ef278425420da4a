/*
 * Holds the extension's settings in plain fields, each written and read through its own setter and
 * getter. No setter checks, trims or converts what it gets, so the port stays text and any field
 * never set reads as null.
 */
package com.ca.apm.extensions.f5;

import java.io.File;

/**
 * Settings of the F5 extension, read from the agent properties at start
 */
public class F5Configuration {

    private String host;
    private String port;
    private String user;
    private String password;
    /**
     * The three array setters keep the caller's array itself, not a copy, so a later change to
     * that array shows through the getter.
     */
    private String[] virtualhosts;
    private String[] rulesMonitored;
    private String[] skipMonitorOn;
    /**
     * Kept as given; nothing here checks that the file exists.
     */
    private File metricFile;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String[] getVirtualhosts() {
        return virtualhosts;
    }

    public void setVirtualhosts(String[] virtualhosts) {
        this.virtualhosts = virtualhosts;
    }

    public String[] getRulesMonitored() {
        return rulesMonitored;
    }

    public void setRulesMonitored(String[] rulesMonitored) {
        this.rulesMonitored = rulesMonitored;
    }

    public String[] getSkipMonitorOn() {
        return skipMonitorOn;
    }

    public void setSkipMonitorOn(String[] skipMonitorOn) {
        this.skipMonitorOn = skipMonitorOn;
    }

    public File getMetricFile() {
        return metricFile;
    }

    public void setMetricFile(File metricFile) {
        this.metricFile = metricFile;
    }
}
