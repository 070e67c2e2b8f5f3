/*
 * Computes message digests of strings, byte arrays and files, returned as raw bytes or as a hex
 * string through Hex.toString, and derives a cached 24-byte key from four properties of a key
 * file. The string and file helpers all funnel into the byte-array getHash overloads, which return
 * null instead of throwing when the algorithm name is unknown. Algorithm names, property keys,
 * file names, error prefixes and the suffixes appended to file content all come from the strings
 * table, which the static initializer fills once at class load.
 */
package config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import yes.util.Hex;
import yes.yeseft.util.CommonUtil;

public class SecurityUtils {
 
	// ||<< Compute the default algorithm hash for a given String.>>
	public static String getHash(String data) {
		// The digest depends on the platform default charset used by getBytes.
		return Hex.toString(getHash(data.getBytes()));
	}
	
	// ||<< Compute the default algorithm hash for the given data.>>
	public static byte[] getHash(byte[] data) {
		byte[] retVal = null;
		try {
			// The default algorithm name is entry 10 of the string table; an unknown name leaves
			// retVal null rather than throwing.
			MessageDigest d = MessageDigest.getInstance(strings[10]);
			retVal = d.digest(data);
		} catch (NoSuchAlgorithmException e) {
		}
		return retVal;
	}

	// ||<< Compute the specified algorithm hash for a given String.>>
	public static String getHash(String data, String algorithm) {
		return Hex.toString(getHash(data.getBytes(), algorithm));
	}

	// ||<< Compute the specified algorithm hash for the given data.>>
	public static byte[] getHash(byte[] data, String algorithm) {
		byte[] retVal = null;
		try {
			// A fresh MessageDigest per call means no digest state is shared between concurrent
			// callers.
			MessageDigest d = MessageDigest.getInstance(algorithm);
			retVal = d.digest(data);
		} catch (NoSuchAlgorithmException e) {
		}
		return retVal;
	}

	// ||<< Compute the specified algorithm hash for a given file.>>
	public static String getHashForFile(String filename, String algorithm) {
		String fileHash = null;
		try {
			// getBytesFromFile appends a fixed suffix, so this is the hash of the file content
			// followed by that suffix; any failure is printed and null is returned.
			fileHash = Hex.toString(getHash(
					getBytesFromFile(new File(filename)), algorithm));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileHash;
	}
	
	
	/**
	 * Cached after the first successful derivation; it stays null while the key file or any
	 * required property is missing, so each later call retries.
	 */
	private static byte[] masterKey;

	private static byte[] getMasterKey() {
        
		try{
			if (masterKey==null){
				String homeDir = CommonUtil.getYesPayhome();
				// A null or blank home falls back to an empty prefix, so the key file path becomes
				// relative to the working directory.
				if(homeDir == null || homeDir.trim().equals("")){
					homeDir = "";
				}
				// The key file path is the home directory followed by entries 9 and 8 of the
				// string table.
				String keyFileName = homeDir + strings[9] + strings[8];
				Properties keyProps = new Properties();
				try{
					keyProps.load(new FileInputStream(keyFileName));
				}catch(Exception e){
					// A load failure returns null without caching anything.
					return null;
				}
				String extraFile = keyProps.getProperty(strings[7]);
				String extraDir = keyProps.getProperty(strings[1]);
				String dirTo = keyProps.getProperty(strings[4]);
				String fileObj = keyProps.getProperty(strings[5]);
				if(extraFile == null || extraDir == null || dirTo == null || fileObj == null)
					return null;
				// The four property values are concatenated in this fixed order and hashed with
				// the default algorithm, so reordering them changes the key.
				byte[] originalMasterKey = SecurityUtils.getHash((extraFile + extraDir + dirTo + fileObj).getBytes());
				if(originalMasterKey == null || originalMasterKey.length < 16)
					return null;
				// The digest fills the front of the 24-byte array and the rest is zero; for
				// example, a 20-byte digest leaves bytes 20 to 23 as zero.
				masterKey = new byte[24];
				int i=0;
				for(;i<originalMasterKey.length;i++){
					masterKey[i] = originalMasterKey[i];
				}
				for(;i<masterKey.length;i++){
					masterKey[i] = 0;
				}
				
			}
		}
		catch(Exception e){throw e;}
		return masterKey;
	}
	
	public static int flag;
	private static final String[] strings;
	public static int unusedFlag;


static {
		// Decodes the XOR-encoded, length-prefixed string table (two blocks).
		String[] stringsLocal = new String[11];
		// Each pass skips the length character, takes chunkLength characters, XORs them and stores
		// the result in the next slot; the character just after the chunk gives the next chunk's
		// length.
		int index = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = 31;
		int position = -1;
		boolean secondBlock = false;
		while (true) {
		position++;
		String name = encoded.substring(position, position + chunkLength);
		char[] nameArray = name.toCharArray();
		int i = 0;
		do {
		int key;
		// The key cycles through seven values by index; for example, character 8 uses 8 % 7 = 1,
		// which is key 22.
		switch (i % 7) {
		case 0:
		key = 59;
		break;
		case 1:
		key = 22;
		break;
		case 2:
		key = 11;
		break;
		case 3:
		key = 25;
		break;
		case 4:
		key = 85;
		break;
		case 5:
		key = 36;
		break;
		default:
		key = 115;
		break;
		}
		nameArray[i] = (char) (nameArray[i] ^ key);
		i++;
		} while (i < nameArray.length);
		stringsLocal[index++] = new String(nameArray).intern();
		position += chunkLength;
		if (position < encodedLength) {
		chunkLength = encoded.charAt(position);
		continue;
		}
		if (secondBlock)
		break;
		// After the first block is used up, the second block starts with a chunk length of 15, and
		// the loop ends once that block is used up too.
		secondBlock = true;
		encoded = "";
		encodedLength = encoded.length();
		chunkLength = 15;
		position = -1;
		}
		strings = stringsLocal;

	}
	
	
	/**
	 * Works like getHashForFile, except that the file bytes are followed by the suffix in entry 2
	 * instead of entry 6.
	 */
	public static String getSaultedHashForFile(String fileName, String algorithm){
		String fileHash = null;
		try{
			fileHash = Hex.toString(getHash(getSaultedBytesFromFileCanada(new File(fileName)), algorithm));
		}
		catch (Exception e) {
		e.printStackTrace();}
		return fileHash;
	}

		/**
		 * Get bytes from a file with a fixed string appended.
		 */
		private static byte[] getBytesFromFile(File file) throws Exception {    
			InputStream is = null;
			byte[] data;
			try {
				is = new FileInputStream(file);
				// The buffer is sized from file.length(); reading continues until it is full or
				// the stream ends, and a short read raises an IOException whose message is entry 3
				// plus the file name.
				data = new byte[(int)file.length()];
				int offset = 0, read = 0;
				for(; offset < data.length
						&& (read = is.read(data, offset, data.length - offset)) >= 0;
						offset += read);
				if(offset < data.length) throw new IOException(strings[3] + file.getName());
			}
			catch(Exception e) {
				throw e;
			}
			finally {
				try {
					if(is != null) is.close();
				}
				catch (Exception e) { throw e; }
			}
			
			String extraString = strings[6];
			// The result holds the file bytes followed by the suffix encoded with the default
			// charset.
			byte[] oldDataWithExtraStringByteSequence = 
				new byte[(int)file.length() + extraString.getBytes().length];
			
			System.arraycopy(data, 0, oldDataWithExtraStringByteSequence, 
					0, data.length);
			System.arraycopy(extraString.getBytes(), 0, 
					oldDataWithExtraStringByteSequence, data.length, 
					extraString.length());

			return oldDataWithExtraStringByteSequence;
		}
		 
		
		
		/**
		 * Get bytes from a file with a fixed string appended.
		 */
		private static byte[] getSaultedBytesFromFileCanada(File file) throws Exception {    
			InputStream is = null;
			byte[] data;
			try {
				is = new FileInputStream(file);
				data = new byte[(int)file.length()];
				int offset = 0, read = 0;
				for(; offset < data.length
							&& (read = is.read(data, offset, data.length - offset)) >= 0;
							offset += read);
					// A short read raises an IOException whose message is entry 0 plus the file
					// name.
					if(offset < data.length) throw new IOException(strings[0] + file.getName());
			}
			catch(Exception e){
				throw e;
			}
			finally {
				try {
					if(is != null) is.close();
			}
			catch (Exception e) { throw e;}
		}
			
			String extraString = strings[2];
			byte[] oldDataWithExtraStringByteSequence = 
				new byte[(int)file.length() + extraString.getBytes().length];
			System.arraycopy(data, 0, oldDataWithExtraStringByteSequence, 
					0, data.length);
			System.arraycopy(extraString.getBytes(), 0, 
					oldDataWithExtraStringByteSequence, data.length, 
					extraString.length());

			return oldDataWithExtraStringByteSequence;
		}
		

		
	}
