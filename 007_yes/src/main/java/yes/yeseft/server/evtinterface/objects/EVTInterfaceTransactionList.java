/*
 * Wraps an ordered list of queue records, gives StorageHandler index-based access to it, and
 * converts it to and from XML through Castor.
 */
package yes.yeseft.server.evtinterface.objects;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLContext;

import yes.yeseft.util.CommonUtil;

/**
 * The EVT queue as kept in conf/EVTInterfaceTransaction.xml, read and written through Castor.
 */
public class EVTInterfaceTransactionList {

	/**
	 * Insertion order is kept, so the index StorageHandler returns is a position in this list.
	 */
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

	/**
	 * Later entries move down one place, so indexes held from before the removal may now point to
	 * a different entry.
	 */
	public void removeEVTInterfaceTransaction(int index) {
		transactions.remove(index);
	}

	/**
	 * The whole list, for Castor's introspection.
	 */
	public EVTInterfaceTransaction[] getEVTInterfaceTransaction() {
		// A new array on each call; writing into it leaves the list unchanged.
		return transactions.toArray(new EVTInterfaceTransaction[0]);
	}

	public static EVTInterfaceTransactionList unmarshal(Reader reader) throws Exception {
		Unmarshaller unmarshaller = new XMLContext().createUnmarshaller();
		// Names the root type so Castor maps the document onto this class.
		unmarshaller.setClass(EVTInterfaceTransactionList.class);
		// keeps the line breaks of the stored messages
		unmarshaller.setWhitespacePreserve(true);
		return (EVTInterfaceTransactionList) unmarshaller.unmarshal(reader);
	}

	public void marshal(Writer writer) throws Exception {
		CommonUtil.marshal(new XMLContext().createMarshaller(), this, writer);
	}
}
