package yes.yeseft.services.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * A batch's report: its number (FCR), its date (DDMMYYYY) and the totals of each card scheme.
 */
@Getter
@Setter
public class BatchReport {

	/**
	 * Lombok names the accessors getFCR and setFCR.
	 */
	private String FCR;
	private String reportDate;
	private Report[] report;
}
