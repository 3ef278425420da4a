package com.ca.apm.extensions.f5.util.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is used to deserialize a component (stat) defined in the
 * Configuration file, with its metrics and child components
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Stat
{

    @XmlAttribute
    private String       componentName;

    /** Absent when the component is read from its parent's response */
    @XmlAttribute
    private String       url;

    /** '|' separated path in the response to the object holding the instances */
    @XmlAttribute
    private String       children;

    @XmlAttribute(name = "atcMetric")
    private Boolean        atcMetric;

    @XmlAttribute(name = "atcAlert")
    private Boolean        atcAlert;

    @XmlAttribute(name = "aggregate")
    private Boolean        aggregate;

    @XmlElement(name = "metric")
    private Metric[]     metrics;

    @XmlElement(name = "stat")
    private Stat[]       stats;

    public String getComponentName()
    {
        return componentName;
    }

    public String getUrl()
    {
        return url;
    }

    public String getChildren()
    {
        return children;
    }

	public boolean isAtcMetric() {
		return atcMetric;
	}

	public boolean isAtcAlert() {
		return atcAlert;
	}

	public boolean isAggregate() {
		return aggregate;
	}

    public Metric[] getMetrics()
    {
        return metrics;
    }

    public Stat[] getStats()
    {
        return stats;
    }

    /**
     * Root element of the Configuration file
     */
    @XmlRootElement(name = "stats")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Stats
    {

        @XmlAttribute
        private String       vertexId;

        @XmlAttribute
        private String       version;

        @XmlElement(name = "stat")
        private Stat[]       stats;

        public String getVertexId()
        {
            return vertexId;
        }

        public String getVersion()
        {
            return version;
        }

        public Stat[] getStats()
        {
            return stats;
        }
    }
}
