package yes.api.eftdataset.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * One file of a PED firmware: where to fetch it, its size and its SHA-512 in hex.
 */
@Getter
@Setter
public class DeviceSWFile {

	private String name;
	private String url;
	private long size;
	/**
	 * SHA-512 in hex is 128 characters, from 64 bytes.
	 */
	private String checksum;
}
