package yes.yeseft.server.evtinterface.objects;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLContext;

/**
 * The EVT queue as kept in conf/EVTInterfaceTransaction.xml, read and written through Castor.
 */
public class EVTInterfaceTransactionList {

	private List<EVTInterfaceTransaction> transactions = new ArrayList<EVTInterfaceTransaction>();

	public int getEVTInterfaceTransactionCount() {
		return transactions.size();
	}

	public EVTInterfaceTransaction getEVTInterfaceTransaction(int index) {
		return transactions.get(index);
	}

	public void setEVTInterfaceTransaction(int index, EVTInterfaceTransaction transaction) {
		transactions.set(index, transaction);
	}

	public void addEVTInterfaceTransaction(EVTInterfaceTransaction transaction) {
		transactions.add(transaction);
	}

	public void removeEVTInterfaceTransaction(int index) {
		transactions.remove(index);
	}

	/**
	 * The whole list, for Castor's introspection.
	 */
	public EVTInterfaceTransaction[] getEVTInterfaceTransaction() {
		return transactions.toArray(new EVTInterfaceTransaction[0]);
	}

	public static EVTInterfaceTransactionList unmarshal(Reader reader) throws Exception {
		Unmarshaller unmarshaller = new XMLContext().createUnmarshaller();
		unmarshaller.setClass(EVTInterfaceTransactionList.class);
		return (EVTInterfaceTransactionList) unmarshaller.unmarshal(reader);
	}

	/**
	 * Written through the JDK's own XML writer, since Castor's default serializer is not
	 * reachable on current JDKs.
	 */
	public void marshal(Writer writer) throws Exception {
		TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
		handler.setResult(new StreamResult(writer));
		Marshaller marshaller = new XMLContext().createMarshaller();
		marshaller.setContentHandler(handler);
		marshaller.marshal(this);
	}
}
