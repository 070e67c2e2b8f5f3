/*
 * Castor binding for the configuration root. unmarshal and marshal each build a fresh XMLContext
 * from a mapping generated at runtime. mapping() writes the mapping XML once from PROPERTIES and
 * caches it, using reflection on InstanceConfiguration to find each getter's return type and any
 * has-method. It then parses that text into a new Mapping on each call. The root holds one
 * InstanceConfigurationList, whose entries are bound through its live-list getter and its add
 * method.
 */
package config;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLContext;
import org.xml.sax.InputSource;

import yes.yeseft.util.CommonUtil;

/**
 * The root element of YESEFTConfiguration.xml (and of autoconf/AutoConfig.xml), read and written
 * through Castor. The Castor mapping names the tags as the file carries them (ConfigConstants):
 * each InstanceConfiguration property under its own name, with four renamed ones.
 */
public class YESEFTConfiguration {

	/** InstanceConfiguration properties in file order; "property=Tag" where the tag differs. */
	private static final String[] PROPERTIES = { "InstanceId", "InstanceName", "ClassPath", "PropertiesDir",
			"UsePropDir", "EVTHost", "EVTPort", "DeleteTransAfterMin", "AllowSplit", "AllowEqualSplit",
			"RemoteTableClosure", "CashAtTable", "ShowConfirmTxnScreen", "OptWaiterId", "WaiterId", "AutoUpgrade",
			"CheckUpgrade", "Printer", "PrintReceiptFlag", "Vx670printerFlag", "OPOSPrinterFlag", "LDN", "Language",
			"Country", "Timeout", "AskGratuity", "PreConfigGratuity=PreConfigureGratuity",
			"GratuityOption1=GratuityOptions", "Debug", "ExtendedDebug", "ReceiptDir", "ReceiptWidth",
			"SendReceipt", "ReceiptPort", "InterfaceMethod", "InputDir", "OutputDir", "Port", "MessagePort",
			"UseAvsRules", "AvsDetailsMandatory", "AvsRuleIndex", "NextReceiptNumber", "PinPadPort", "PinpadName",
			"IPAddress=IpAddress", "Comport", "PresetNoFlag", "PresetValue", "IntraMessageFlag",
			"IntraMessagePort", "PrintMerchantReceipt", "CustRecepitPrompt=CustReceiptPrompt",
			"PrintDuplicateReceipt", "EposReceipt", "EposReceiptInterface", "EposReceiptDir", "EposReceiptPort",
			"EposReceiptTimeOut", "CheckReadReceipt", "ReadReceipt", "ReadReceiptFile",
			"ReadReceiptPort", "NumberOfLogFiles", "MerchantID", "TerminalID", "AmountConfirmRequired",
			"AskCashBack", "CreditOnly", "ReferralWarning", "ExtendedPinMessage", "AlwaysOnTop", "FullScreen",
			"WindowsSize", "Left", "Top", "BackGroundColor", "FontName", "LogoFile", "Watermark" };

	/**
	 * Built once inside the synchronized mapping() and reused after that; it stays null until a
	 * build completes.
	 */
	private static String mappingXml;

	private InstanceConfigurationList _instanceConfigurationList = new InstanceConfigurationList();

	public InstanceConfigurationList getInstanceConfigurationList() {
		return _instanceConfigurationList;
	}

	public void setInstanceConfigurationList(InstanceConfigurationList instanceConfigurationList) {
		_instanceConfigurationList = instanceConfigurationList;
	}

	/**
	 * Throws on malformed XML or a mapping failure; callers such as readXml and autoConfigure
	 * catch and log it.
	 */
	public static YESEFTConfiguration unmarshal(Reader reader) throws Exception {
		Unmarshaller unmarshaller = context().createUnmarshaller();
		// Fixes the root type, so the document's root element must be YESEFTConfiguration.
		unmarshaller.setClass(YESEFTConfiguration.class);
		return (YESEFTConfiguration) unmarshaller.unmarshal(reader);
	}

	public void marshal(Writer out) throws Exception {
		// Uses the same generated mapping as unmarshal, so the tag names match on both sides.
		CommonUtil.marshal(context().createMarshaller(), this, out);
	}

	private static XMLContext context() throws Exception {
		XMLContext context = new XMLContext();
		context.addMapping(mapping());
		return context;
	}

	/**
	 * Synchronized so that concurrent first calls don't build mappingXml twice.
	 */
	private static synchronized Mapping mapping() throws Exception {
		if (mappingXml == null) {
			StringBuilder xml = new StringBuilder("<mapping>");
			xml.append("<class name='config.YESEFTConfiguration'><map-to xml='YESEFTConfiguration'/>");
			xml.append("<field name='instanceConfigurationList' type='config.InstanceConfigurationList'>");
			xml.append("<bind-xml name='InstanceConfigurationList' node='element'/></field></class>");
			xml.append("<class name='config.InstanceConfigurationList'><map-to xml='InstanceConfigurationList'/>");
			// Castor gets the live list and adds entries one at a time through
			// addInstanceConfiguration, so the InstanceConfiguration elements are appended in
			// document order.
			xml.append("<field name='instanceConfiguration' type='config.InstanceConfiguration' collection='arraylist'");
			xml.append(" get-method='getInstanceConfigurationAsReference' set-method='addInstanceConfiguration'>");
			xml.append("<bind-xml name='InstanceConfiguration' node='element'/></field></class>");
			xml.append("<class name='config.InstanceConfiguration'><map-to xml='InstanceConfiguration'/>");
			for (String property : PROPERTIES) {
				// "IPAddress=IpAddress" gives the name IPAddress and the tag IpAddress. Without
				// '=', indexOf returns -1, so substring(0) makes the tag the whole entry, for
				// example "Debug".
				String name = property.split("=")[0];
				String tag = property.substring(property.indexOf('=') + 1);
				// getMethod throws NoSuchMethodException for a listed name with no public getter.
				// That aborts the build and leaves mappingXml null, so the next call starts over.
				Class<?> type = InstanceConfiguration.class.getMethod("get" + name).getReturnType();
				// String maps to Castor's "string"; any other type uses Class.getName, for example
				// "int" or "java.lang.Integer".
				xml.append("<field name='" + name + "' type='" + (type == String.class ? "string" : type.getName())
						+ "' get-method='get" + name + "' set-method='set" + name + "'");
				try {
					// When a public has-method exists, Castor asks it whether the value is set
					// before writing it.
					InstanceConfiguration.class.getMethod("has" + name);
					xml.append(" has-method='has" + name + "'");
				} catch (NoSuchMethodException noHasMethod) {
					// a value without a has-method is written whenever it is not null
				}
				xml.append("><bind-xml name='" + tag + "' node='element'/></field>");
			}
			mappingXml = xml.append("</class></mapping>").toString();
		}
		// Castor reads a mapping's source when a marshaller takes it, so each one gets its own
		Mapping mapping = new Mapping();
		// Parses the cached text into a Mapping that is not shared with any other call.
		mapping.loadMapping(new InputSource(new StringReader(mappingXml)));
		return mapping;
	}
}
