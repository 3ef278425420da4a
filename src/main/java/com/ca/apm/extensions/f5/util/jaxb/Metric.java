/*
 * Holds one metric definition read by JAXB from configuration XML: its path, its name, an optional
 * converter element and three boolean flags, all bound directly on the fields.
 */
package com.ca.apm.extensions.f5.util.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * This class is used to deserialize the metric attributes defined in the
 * Configuration file
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Metric
{

    @XmlAttribute
    private String       metricPath;

    @XmlAttribute
    private String       metricName;

    @XmlElement(name = "converter")
    private MetricConverter converter;

    /**
     * When the attribute is absent, these Boolean fields stay null, and the unboxing getters then
     * throw NullPointerException.
     */
    @XmlAttribute(name = "atcMetric")
    private Boolean        atcMetric;

    @XmlAttribute(name = "atcAlert")
    private Boolean        atcAlert;

    @XmlAttribute(name = "aggregate")
    private Boolean        aggregate;

    public String getMetricPath()
    {
        return metricPath;
    }

    public void setMetricPath(String metricPath)
    {
        this.metricPath = metricPath;
    }

    /**
     * makeMetric reads this converter's label to map non-numeric values to 1 or 0.
     */
    public MetricConverter getConverter()
    {
        return converter;
    }

    public void setConverter(MetricConverter converter)
    {
        this.converter = converter;
    }

	public String getMetricName() {
		return metricName;
	}

	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	public boolean isAtcMetric() {
		return atcMetric;
	}

	public void setAtcMetric(boolean atcMetric) {
		this.atcMetric = atcMetric;
	}

	public boolean isAtcAlert() {
		return atcAlert;
	}

	public void setAtcAlert(boolean atcAlert) {
		this.atcAlert = atcAlert;
	}

	public boolean isAggregate() {
		return aggregate;
	}

	public void setAggregate(boolean aggregate) {
		this.aggregate = aggregate;
	}
	
	/**
	 * Two metrics are equal when both atcMetric and atcAlert match; path, name, converter and
	 * aggregate are ignored. The argument is cast without a check, so a non-Metric argument throws
	 * ClassCastException.
	 */
	@Override
	public boolean equals(Object obj) {
		if(isAtcMetric() == ((Metric)obj).isAtcMetric() && isAtcAlert() == ((Metric)obj).isAtcAlert()) {
			return true ;
		}
		return false ;
	}
	

}
