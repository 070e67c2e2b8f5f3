package config;

import java.io.Reader;
import java.io.Writer;

import org.castor.xml.XMLNaming;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.XMLContext;

import yes.yeseft.util.CommonUtil;

/**
 * Root of YESEFTConfiguration.xml, read through Castor. The file's elements are named like the
 * classes and properties (YESEFTConfiguration, InstanceConfigurationList, InstanceConfiguration,
 * InstanceId, EVTPort, ...), and every setting is an element, both ways.
 */
public class YESEFTConfiguration {

	private InstanceConfigurationList instanceConfigurationList;

	public InstanceConfigurationList getInstanceConfigurationList() {
		return instanceConfigurationList;
	}

	public void setInstanceConfigurationList(InstanceConfigurationList instanceConfigurationList) {
		this.instanceConfigurationList = instanceConfigurationList;
	}

	public static YESEFTConfiguration unmarshal(Reader reader) throws MarshalException, ValidationException {
		Unmarshaller unmarshaller = createContext().createUnmarshaller();
		unmarshaller.setClass(YESEFTConfiguration.class);
		return (YESEFTConfiguration) unmarshaller.unmarshal(reader);
	}

	public void marshal(Writer writer) throws Exception {
		CommonUtil.marshal(createContext().createMarshaller(), this, writer);
	}

	private static XMLContext createContext() {
		XMLContext context = new XMLContext();
		context.setProperty("org.exolab.castor.xml.naming", ElementNaming.class.getName());
		context.setProperty("org.exolab.castor.xml.introspector.primitive.nodetype", "element");
		return context;
	}

	/**
	 * Names an element after its class or property, with a capital first letter.
	 */
	public static class ElementNaming implements XMLNaming {

		@Override
		public String createXMLName(Class<?> type) {
			return type.getSimpleName();
		}

		@Override
		public String toXMLName(String name) {
			return name == null || name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
		}
	}
}
