/*
 * Maps a PED firmware fileset XML document onto a version and an array of file entries, using
 * Castor to do the mapping.
 */
package yes.api.eftdataset.objects;

import java.io.Reader;
import lombok.Getter;
import lombok.Setter;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * The files of a PED firmware at a version.
 */
@Getter
@Setter
public class DeviceSWFileset {

	private int version;
	private DeviceSWFile[] deviceSWFile;

	public static DeviceSWFileset unmarshal(Reader reader) throws MarshalException, ValidationException {
		// Castor fills the object through the setters Lombok generates; bad XML raises
		// MarshalException or ValidationException.
		return (DeviceSWFileset) Unmarshaller.unmarshal(DeviceSWFileset.class, reader);
	}
}
