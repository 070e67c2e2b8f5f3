package yes.util;

/**
 * Text layout for the PED's fixed-width display lines.
 */
public class TextUtil {

	/**
	 * Pads the text with spaces on both sides to the width; a longer text is cut to it.
	 */
	public static String centerAlign(String text, int width) {
		if (text == null) {
			// null is laid out as empty text, so the result is a line of spaces.
			text = "";
		}
		if (text.length() >= width) {
			return text.substring(0, width);
		}
		// An odd leftover space goes to the right: "AB" at width 5 gives " AB  ".
		int left = (width - text.length()) / 2;
		StringBuilder line = new StringBuilder(width);
		for (int i = 0; i < left; i++) {
			line.append(' ');
		}
		line.append(text);
		while (line.length() < width) {
			line.append(' ');
		}
		return line.toString();
	}
}
