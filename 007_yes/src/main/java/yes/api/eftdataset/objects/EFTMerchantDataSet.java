package yes.api.eftdataset.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * The merchant's dataset: when the terminal calls the server for its daily download (HHMM),
 * and after how many minutes it retries.
 */
@Getter
@Setter
public class EFTMerchantDataSet {

	/**
	 * Four digits as text, e.g. "0230" for 02:30.
	 */
	private String apiCallTime;
	/**
	 * A number of minutes, held as text.
	 */
	private String apiCallTimeInterval;
}
