/*
 * Checks that StorageHandler keeps queued requests in an XML file that a new handler reads back.
 * It also checks that removeTransactionsOlderThan drops a stale pending entry but keeps one in
 * payment and one stamped later. getTransaction fills the passed object and returns the entry's
 * index, which setTransaction uses to write the object back.
 */
package yes.yeseft.server.evtinterface;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import yes.yeseft.server.evtinterface.objects.EVTInterfaceTransaction;
import yes.yeseft.server.evtinterface.objects.InputMessage;

public class StorageHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theQueueOutlivesARestartAndThePurgeSparesTransactionsInPayment() throws Exception {
		String file = new File(tmp.getRoot(), "EVTInterfaceTransaction.xml").getPath();
		StorageHandler storage = new StorageHandler(file);
		for (String table : new String[] { "T1", "T2", "T3" }) {
			InputMessage request = new InputMessage();
			request.setTargetRef(table);
			// One entry is added per table, in order, so T1, T2 and T3 sit at indexes 0, 1 and 2.
			storage.addTransaction("2=0\n97=" + table + "\n99=0", request, table);
		}
		EVTInterfaceTransaction trans = new EVTInterfaceTransaction();
		int index = storage.getTransaction(trans, "T2");
		trans.setStatus(EVTInterfaceConstants.STATUS_AUTH_IN_PROGRESS);
		storage.setTransaction(index, trans);
		index = storage.getTransaction(trans, "T3");
		// T3's stamp is set 120000 ms, two minutes, ahead, in the format TableClosureCache.sdf
		// gives.
		trans.setDateTimeStamp(TableClosureCache.sdf.format(System.currentTimeMillis() + 120000));
		storage.setTransaction(index, trans);

		// A fresh handler on the same file, so what follows sees only what was saved.
		storage = new StorageHandler(file);
		// older than one minute ahead: T1 pending goes, T2 being paid stays, T3 stamped later stays
		storage.removeTransactionsOlderThan(-1);

		assertEquals(-1, storage.getTransaction(trans, "T1"));
		// With T1 removed, the later entries move up: T2 to index 0 and T3 to index 1. T2 keeps
		// its stored request text.
		assertEquals(0, storage.getTransaction(trans, "T2"));
		assertEquals("2=0\n97=T2\n99=0", trans.getInMessage());
		assertEquals(1, storage.getTransaction(trans, "T3"));
	}
}
