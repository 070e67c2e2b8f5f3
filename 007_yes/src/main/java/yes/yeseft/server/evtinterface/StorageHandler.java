/*
 * Keeps an in-memory queue of POS request records that mirrors an XML file. The constructor loads
 * the file, and each add, overwrite, removal or purge rewrites the whole file through persist.
 * Lookups scan the list from the front through one shared matcher and return an index, which
 * setTransaction or a removal then uses. Reads and changes of the list run under the handler's
 * lock, so a removal's lookup and its delete happen as one step. An index kept across separate
 * calls can point elsewhere once another caller removes an earlier entry.
 */
package yes.yeseft.server.evtinterface;

import java.io.FileReader;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

import org.apache.log4j.Logger;

import yes.yeseft.server.evtinterface.objects.EVTInterfaceTransaction;
import yes.yeseft.server.evtinterface.objects.EVTInterfaceTransactionList;
import yes.yeseft.server.evtinterface.objects.InputMessage;
import yes.yeseft.util.CommonUtil;

/**
 * The EVT queue, shared by the POS interface and the instances' connections, and saved to its file
 * after every change. Lookups copy the stored entry into the caller's object and return its
 * position, or -1 when there is none; setTransaction writes a copy back to that position.
 */
public class StorageHandler {

	private static Logger logger = Logger.getLogger(CommonUtil.getYesPayhome());

	private final String transFile;
	private EVTInterfaceTransactionList transList = new EVTInterfaceTransactionList();

	/**
	 * Starts from the entries already in the file, if it can be read.
	 */
	public StorageHandler(String transFile) {
		this.transFile = transFile;
		// Any failure, such as a missing file or XML that Castor cannot read, is only logged.
		// transFile is still kept, so the first persist creates the file or overwrites it with the
		// current queue.
		try (FileReader reader = new FileReader(transFile)) {
			transList = EVTInterfaceTransactionList.unmarshal(reader);
		} catch (Exception e) {
			logger.info("Starting with an empty transaction queue: " + e.getMessage());
		}
	}

	/**
	 * Each new entry starts pending, stamped now in TRANS_DATE_PATTERN, which
	 * removeTransactionsOlderThan later parses back. Duplicates are not checked, so a lookup finds
	 * whichever matching entry was added first.
	 */
	public synchronized void addTransaction(String inMessage, InputMessage request, String messageId) {
		EVTInterfaceTransaction trans = new EVTInterfaceTransaction();
		trans.setStatus(EVTInterfaceConstants.STATUS_PENDING);
		trans.setInMessage(inMessage);
		trans.setMessageId(messageId);
		trans.setTransReference(request.getTxnReference());
		trans.setTransAmount(request.getTxnAmount());
		trans.setTargetReference(request.getTargetRef());
		trans.setInstanceId(request.getInstanceID());
		trans.setDateTimeStamp(new SimpleDateFormat(EVTInterfaceConstants.TRANS_DATE_PATTERN).format(new Date()));
		transList.addEVTInterfaceTransaction(trans);
		persist();
	}

	public int getTransaction(EVTInterfaceTransaction trans, String targetRef) {
		return getTransaction(trans, targetRef, null);
	}

	/**
	 * The first entry for the table with the given status, or with any status when it is null.
	 */
	public int getTransaction(EVTInterfaceTransaction trans, String targetRef, String status) {
		return find(trans, EVTInterfaceTransaction::getTargetReference, targetRef, status);
	}

	public int getTransactionByInstanceId(EVTInterfaceTransaction trans, String instanceId, String status) {
		return find(trans, EVTInterfaceTransaction::getInstanceId, instanceId, status);
	}

	public int getTransactionByReference(EVTInterfaceTransaction trans, String reference, String status) {
		return find(trans, EVTInterfaceTransaction::getTransReference, reference, status);
	}

	private synchronized int find(EVTInterfaceTransaction trans, Function<EVTInterfaceTransaction, String> key,
			String value, String status) {
		for (int i = 0; i < transList.getEVTInterfaceTransactionCount(); i++) {
			EVTInterfaceTransaction stored = transList.getEVTInterfaceTransaction(i);
			// A null search value never matches and so gives -1. The key is compared
			// case-insensitively, so "t5" finds an entry stored as "T5", while the status must
			// match exactly.
			if (value != null && value.equalsIgnoreCase(key.apply(stored))
					&& (status == null || status.equals(stored.getStatus()))) {
				// The caller's object changes only on a match; on -1 it keeps what it held.
				copy(stored, trans);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Stores a fresh copy, so later changes to trans do not reach the queue. The index must still
	 * be in range, or the list's set throws.
	 */
	public synchronized void setTransaction(int index, EVTInterfaceTransaction trans) {
		EVTInterfaceTransaction stored = new EVTInterfaceTransaction();
		copy(trans, stored);
		transList.setEVTInterfaceTransaction(index, stored);
		persist();
	}

	public synchronized void removeTransaction(String targetRef) {
		// Only the first entry for the table goes; further entries with the same target reference
		// stay. The nested lookup retakes this thread's lock.
		int index = getTransaction(new EVTInterfaceTransaction(), targetRef);
		if (index >= 0) {
			transList.removeEVTInterfaceTransaction(index);
			persist();
		}
	}

	public synchronized void removeTransactionByInstanceId(String instanceId) {
		int index = getTransactionByInstanceId(new EVTInterfaceTransaction(), instanceId, null);
		if (index >= 0) {
			transList.removeEVTInterfaceTransaction(index);
			persist();
		}
	}

	/**
	 * Removes the entries stamped more than the given minutes ago, except those an instance is
	 * paying.
	 */
	public synchronized void removeTransactionsOlderThan(int minutes) {
		SimpleDateFormat sdf = new SimpleDateFormat(EVTInterfaceConstants.TRANS_DATE_PATTERN);
		// The long literal keeps the product out of int range; with minutes = 30 the cutoff is now
		// minus 1,800,000 ms.
		long oldest = System.currentTimeMillis() - minutes * 60000L;
		// Walking from the end means removing entry i shifts only entries already checked.
		for (int i = transList.getEVTInterfaceTransactionCount() - 1; i >= 0; i--) {
			EVTInterfaceTransaction stored = transList.getEVTInterfaceTransaction(i);
			try {
				if (!EVTInterfaceConstants.STATUS_AUTH_IN_PROGRESS.equals(stored.getStatus())
						&& sdf.parse(stored.getDateTimeStamp()).getTime() < oldest) {
					logger.info("Removing transaction " + stored.getTransReference() + " stamped " + stored.getDateTimeStamp());
					transList.removeEVTInterfaceTransaction(i);
				}
			} catch (ParseException | NullPointerException e) {
				logger.error("Transaction " + stored.getTransReference() + " has no valid time stamp");
			}
		}
		persist();
	}

	/**
	 * Hands out the live list, not a copy; changes made through it reach the file only at the next
	 * persist.
	 */
	public synchronized EVTInterfaceTransactionList getTransactionList() {
		return transList;
	}

	private void persist() {
		try (FileWriter writer = new FileWriter(transFile)) {
			transList.marshal(writer);
		} catch (Exception e) {
			logger.error("Unable to save the transaction queue to " + transFile, e);
		}
	}

	/**
	 * Copies all ten fields one by one; a field added to EVTInterfaceTransaction but not here is
	 * dropped by lookups and by setTransaction.
	 */
	private static void copy(EVTInterfaceTransaction from, EVTInterfaceTransaction to) {
		to.setStatus(from.getStatus());
		to.setInMessage(from.getInMessage());
		to.setOutMessage(from.getOutMessage());
		to.setMessageId(from.getMessageId());
		to.setTransReference(from.getTransReference());
		to.setTransAmount(from.getTransAmount());
		to.setDateTimeStamp(from.getDateTimeStamp());
		to.setFetchTimeStamp(from.getFetchTimeStamp());
		to.setTargetReference(from.getTargetReference());
		to.setInstanceId(from.getInstanceId());
	}
}
