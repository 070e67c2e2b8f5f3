package yes.yeseft.server;

import java.util.ResourceBundle;

import jpos.YESEFT;

/**
 * What the parts of one payment instance share: its control and the resource bundle of its
 * language.
 */
public class YeseftContext {

	/**
	 * Both are set once at construction. Every part given this context shares the same control.
	 */
	private final YESEFT yeseft;
	private final ResourceBundle resourceBundle;

	public YeseftContext(YESEFT yeseft, ResourceBundle resourceBundle) {
		this.yeseft = yeseft;
		this.resourceBundle = resourceBundle;
	}

	public YESEFT getYeseft() {
		return yeseft;
	}

	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}
}
