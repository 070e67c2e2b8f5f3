package yes.api.eftdataset.objects;

import java.io.Reader;
import lombok.Getter;
import lombok.Setter;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * The files of a software patch at a version, as the EFT dataset server lists them.
 */
@Getter
@Setter
public class Fileset {

	private int version;
	private File[] file;

	public static Fileset unmarshal(Reader reader) throws MarshalException, ValidationException {
		// Castor maps the XML onto this class by its properties. Malformed or invalid XML throws
		// instead of returning null.
		return (Fileset) Unmarshaller.unmarshal(Fileset.class, reader);
	}
}
