/*
 * Keeps an ordered list of instance status records and reads or writes it as XML through Castor,
 * using the same JDK-based writer as the transaction queue.
 */
package yes.yeseft.server.objects;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLContext;

import yes.yeseft.util.CommonUtil;

/**
 * The instances' status file that the server writes and ServerMonitor reads, through Castor.
 */
public class EVTInstanceStatusList {

	private List<EVTInstanceStatus> statuses = new ArrayList<EVTInstanceStatus>();

	public int getEVTInstanceStatusCount() {
		return statuses.size();
	}

	public EVTInstanceStatus getEVTInstanceStatus(int index) {
		return statuses.get(index);
	}

	public void addEVTInstanceStatus(EVTInstanceStatus status) {
		statuses.add(status);
	}

	/**
	 * The whole list, for Castor's introspection.
	 */
	public EVTInstanceStatus[] getEVTInstanceStatus() {
		// A new array on each call, so writing into it does not change the list.
		return statuses.toArray(new EVTInstanceStatus[0]);
	}

	public static EVTInstanceStatusList unmarshal(Reader reader) throws Exception {
		Unmarshaller unmarshaller = new XMLContext().createUnmarshaller();
		// Unlike the transaction queue, whitespace is left at Castor's default, since these
		// records hold only numbers.
		unmarshaller.setClass(EVTInstanceStatusList.class);
		return (EVTInstanceStatusList) unmarshaller.unmarshal(reader);
	}

	public void marshal(Writer writer) throws Exception {
		CommonUtil.marshal(new XMLContext().createMarshaller(), this, writer);
	}
}
