package yes.yeseft.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.exolab.castor.xml.Marshaller;

/**
 * Locates the installation's home folder and opens files in it. The home folder is named by the
 * YESEFT_HOME environment variable, or by a Java system property of the same name, which wins.
 */
public class CommonUtil {

	public static final String HOME_VARIABLE = "YESEFT_HOME";

	/**
	 * The home folder as configured, or null when neither the property nor the variable is set.
	 */
	public static String getYESEFTHomeFromEnv() {
		// The system property is read first and the variable serves as its default, so a -D
		// setting beats the environment.
		return System.getProperty(HOME_VARIABLE, System.getenv(HOME_VARIABLE));
	}

	/**
	 * The home folder, or the working directory "." when none is configured.
	 */
	public static String getYesPayhome() {
		String home = getYESEFTHomeFromEnv();
		// "." is the process's working directory, so the files found depend on where the server
		// was started.
		return home != null ? home : ".";
	}

	public static File getFile(String path) {
		return new File(path);
	}

	public static FileReader getFileReader(String path) throws FileNotFoundException {
		return new FileReader(getFile(path));
	}

	public static String getOsName() {
		return System.getProperty("os.name");
	}

	/**
	 * Writes an object as XML through Castor and the JDK's own XML writer, since Castor's default
	 * serializer is not reachable on current JDKs.
	 */
	public static void marshal(Marshaller marshaller, Object object, Writer writer) throws Exception {
		TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		// Indented output keeps the conf files readable and easy to edit by hand.
		handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
		handler.setResult(new StreamResult(writer));
		// Castor sends SAX events to the handler, which writes them to the writer. The writer is
		// left open for the caller to close.
		marshaller.setContentHandler(handler);
		marshaller.marshal(object);
	}
}
