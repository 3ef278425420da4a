package com.ca.apm.extensions.f5.util.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * This class is used to deserialize the converter of a metric defined in the
 * Configuration file: the text value that counts as 1
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MetricConverter
{

    @XmlAttribute
    private String       label;

    public String getLabel()
    {
        return label;
    }
}
