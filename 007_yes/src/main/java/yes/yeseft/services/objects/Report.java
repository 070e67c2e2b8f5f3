package yes.yeseft.services.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * One card scheme's totals in a batch report: refunds (credits) and sales (debits), counts and
 * amounts in minor units.
 */
@Getter
@Setter
public class Report {

	private String cardScheme;
	private int creditCount;
	/**
	 * Minor units in an int, so a total stops at 2,147,483,647, about 21.4 million in major units.
	 */
	private int creditTotals;
	private int debitCount;
	private int debitTotals;
}
