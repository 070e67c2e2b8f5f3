package yes.api.eftdataset.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * One file of a software patch: where to fetch it, its size and its SHA-512 in hex.
 */
@Getter
@Setter
public class File {

	private String name;
	private String url;
	private long size;
	/**
	 * Holds the SHA-512 in hex, 128 characters.
	 */
	private String sign;
}
