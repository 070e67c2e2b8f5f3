package snoozesoft.systray4j;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.image4j.codec.ico.ICODecoder;

/**
 * Stand-in for the systray4j library, which no registry serves: the tray icon's image, read from
 * a Windows .ico file relative to the working directory, and the listeners of clicks on it.
 */
public class SysTrayMenuIcon {

	final BufferedImage image;
	final List<SysTrayMenuListener> listeners = new ArrayList<SysTrayMenuListener>();

	public SysTrayMenuIcon(String fileName) {
		try {
			image = ICODecoder.read(new File(fileName)).get(0);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read the tray icon " + fileName, e);
		}
	}

	public void addSysTrayMenuListener(SysTrayMenuListener listener) {
		listeners.add(listener);
	}
}
