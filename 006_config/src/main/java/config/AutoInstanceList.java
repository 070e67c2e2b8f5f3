/*
 * Maps an XML document rooted at InstanceConfigurationList onto a list of AutoInstance objects,
 * one per repeated InstanceConfiguration child, read and written through JAXB field access.
 */
package config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "InstanceConfigurationList")
@XmlAccessorType(XmlAccessType.FIELD)
public class AutoInstanceList {
    
    /**
     * Each InstanceConfiguration child becomes one list entry, kept in document order.
     */
    @XmlElement(name = "InstanceConfiguration")
    List<AutoInstance> instanceList;

    /**
     * @return the instanceList
     */
    public List<AutoInstance> getAutoInstanceList() {
        return instanceList;
    }

    /**
     * @param instanceList the instanceList to set
     */
    public void setAutoInstanceList(List<AutoInstance> instanceList) {
        this.instanceList = instanceList;
    }   
}
