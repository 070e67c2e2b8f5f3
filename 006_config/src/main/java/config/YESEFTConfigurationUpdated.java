/*
 * Binds the XML root element YESEFTConfiguration for JAXB, mapping its InstanceConfigurationList
 * element onto an AutoInstanceList.
 */
package config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "YESEFTConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class YESEFTConfigurationUpdated {
	/**
	 * With field access, JAXB reads and writes this field directly rather than through the getter
	 * and setter.
	 */
	@XmlElement(name = "InstanceConfigurationList")
	AutoInstanceList autoInstanceList;

	public AutoInstanceList getAutoInstanceList() {
		return autoInstanceList;
	}

	public void setAutoInstanceList(AutoInstanceList autoInstanceList) {
		this.autoInstanceList = autoInstanceList;
	}
	
	
}
