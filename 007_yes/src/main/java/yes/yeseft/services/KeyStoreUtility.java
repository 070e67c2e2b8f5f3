/*
 * Manages a "BKS" key store file at a fixed path under a home directory. loadSecretKeyStore builds
 * a store of DESede secret keys from hex strings plus a P2PE entry and saves it. getSecretKey
 * reads one key back as upper-case hex. changekeyStorePassword re-saves the file under a new
 * password, using the shared store field without creating it, so one of the other two must run
 * first on the same object.
 */
package yes.yeseft.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import yes.util.Hex;
import yes.yeseft.server.EVTTransactionManager;

public class KeyStoreUtility {

	/**
	 * Its p2pedao supplies the flag that decides which P2PE entry loadSecretKeyStore writes.
	 */
	private EVTTransactionManager evtTransactionManager;

	Hex hex = new Hex();
	
	public KeyStoreUtility(EVTTransactionManager evtTransactionManager) {
		this.evtTransactionManager = evtTransactionManager;
		
	}
	
	private String keyStorePath="/properties/jce.BKSkeystore";

	/**
	 * Set by loadSecretKeyStore or getSecretKey; null until one of them runs.
	 */
	private  KeyStore store;
	
	/**
	 * Writes only when the key store file already exists. The file is overwritten only after the
	 * store is built, and the store is loaded from null, so entries not set in this
	 * call are dropped.
	 */
	public void loadSecretKeyStore(String yespayHome, String KeyEKEK, String ekekHex,
			String KeyEFEK, String efekHex, String TempEKEK, String tempEkekHex, String TempEFEK, String tempEfekHex,String oldTrustStorepwdforkeystore,Logger logger) throws Exception{
		
		File file=null;
		char secretcode1[]=null;
		char secretcode2[]=null;
		char secretcode[] = null;
		file=new File(yespayHome+keyStorePath);
			if(file.exists()){
				secretcode = new char[] { 'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r' };
				secretcode1 = new char[] { 'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r', '1' };
				secretcode2 = new char[] { 'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r', '2' };

				try {
					store =getKeyStore();
					// The same password then protects the file when it is saved below.
					store.load(null, oldTrustStorepwdforkeystore.toCharArray());
					// Each of the four keys is added only when its hex string is non-blank, under
					// the matching alias argument, with no password and no certificate chain.
					if (ekekHex != null && !ekekHex.trim().equals("")) {
						byte[] ekekBytes = hexToBytes(ekekHex.toCharArray());
						SecretKey ekekKey = new SecretKeySpec(ekekBytes,	"DESede");
						store.setKeyEntry(KeyEKEK, ekekKey, null, null);
					}
			
					if (efekHex != null && !efekHex.trim().equals("")) {
						
						byte[] efekBytes = hexToBytes(efekHex.toCharArray());
						SecretKey efekKey = new SecretKeySpec(efekBytes,
								"DESede");
						store.setKeyEntry(KeyEFEK, efekKey, null, null);
					}
			
					if (tempEkekHex != null && !tempEkekHex.trim().equals("")) {
						
						byte[] tempEkekBytes = hexToBytes(tempEkekHex
								.toCharArray());
						SecretKey tempEkekKey = new SecretKeySpec(
								tempEkekBytes, "DESede");
						store
								.setKeyEntry(TempEKEK, tempEkekKey, null,
										null);
					}
			
					if (tempEfekHex != null && !tempEfekHex.trim().equals("")) {
						
						byte[] tempEfekBytes = hexToBytes(tempEfekHex
								.toCharArray());
						SecretKey tempEfekKey = new SecretKeySpec(
								tempEfekBytes, "DESede");
						store
								.setKeyEntry(TempEFEK, tempEfekKey, null,
										null);
					}
			
					SecretKey secretKey=null;
			
					// the P2PE flag is kept in the key store as a key entry
					byte desKey[] = null;
					// The P2PE flag picks which of two fixed byte sequences becomes the key
					// material; the bytes pass through Hex and hexToBytes before wrapping.
					if(evtTransactionManager.p2pedao.isP2PE_Flag()){
						desKey=hexToBytes(hex.toString(new byte[]{116, 114, 117, 101}).toCharArray());
						secretKey = new SecretKeySpec(desKey,"DESede");
					}
					else{
						desKey=hexToBytes(hex.toString(new byte[]{102, 97, 108, 115, 101}).toCharArray());
						secretKey = new SecretKeySpec(desKey,"DESede");
					}
			
					store.setKeyEntry("P2PE", secretKey, null, null);
					// The file is opened for writing only after all entries are set, so a failure
					// above leaves it untouched.
					try (FileOutputStream fos = new FileOutputStream(file)) {
						store.store(fos, oldTrustStorepwdforkeystore.toCharArray());
					}
			
				} catch (KeyStoreException kse) {
					kse.printStackTrace();
					throw kse;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					throw e;
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					throw e;
				} catch (CertificateException e) {
					e.printStackTrace();
					throw e;
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
			}else{
				logger.error("jce.BKSkeystor file isn't exists");
			}
	
}
	/**
	 * Converts pairs of hex digits to bytes, ignoring an odd trailing digit. For "ff", high and
	 * low are 15, value is 255, and the adjustment gives -1, the signed byte.
	 */
	public byte[] hexToBytes(char[] hex) {
		int length = hex.length / 2;
		byte[] raw = new byte[length];
		
		for (int i = 0; i < length; i++) {
			int high = Character.digit(hex[i * 2], 16);
			int low = Character.digit(hex[i * 2 + 1], 16);
			int value = (high << 4) | low;
			if (value > 127)
				value -= 256;
			raw[i] = (byte) value;
		}
		return raw;
	}
	/**
	 * Returns null when KeyName is null or when any step fails, including a missing alias, because
	 * exceptions are swallowed.
	 */
	public String getSecretKey(String yespayHome,String KeyName,String oldTrustStorepwdforkeystore){
		String secret=null;
		SecretKey key;
		byte encoded[] ;
		FileInputStream fis=null;
		char secretcode1[]=null;
		try{
		if(KeyName!=null){
			secretcode1 = new char[] { 'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r', '1' };
			fis =new FileInputStream(yespayHome+keyStorePath);
			store=getKeyStore();
			store.load(fis, oldTrustStorepwdforkeystore.toCharArray());
			// Key entries are saved without a password, so null is passed here.
			key = (SecretKey)store.getKey(KeyName,null);
			encoded = key.getEncoded();
			secret=this.encode(encoded).toUpperCase();
			fis.close();
	    }
		}catch (Exception e) {
		
		}finally{
			try{
				if(fis!=null)
					fis.close();
			}catch (Exception e) {
			
			}
		}
		return secret;
	}
	
	
	/**
	 * Does nothing when either password is null or the file is absent.
	 */
	public void changekeyStorePassword(String yespayHome,String oldTrustStorepwd,String newTrustStorepwd) throws Exception{
		File file=null;
		if(oldTrustStorepwd!=null && newTrustStorepwd!=null){
			file=new File(yespayHome+keyStorePath);
			if(file.exists()){
			try (
				FileInputStream fis = new FileInputStream(file);){
				// load consumes the input before the output stream truncates the same file.
				store.load(fis,oldTrustStorepwd.toCharArray());
				try(
				FileOutputStream fos = new FileOutputStream(file);){
					store.store(fos,newTrustStorepwd.toCharArray());
				}catch(Exception e){
					throw e;
				}						
			}catch(Exception e){ 	
				throw e;
			}
		  }
		}
	}
	/**
	 * Returns a new, empty BKS instance on each call; it throws if no installed provider supplies
	 * that type.
	 */
	private static synchronized KeyStore getKeyStore() throws Exception {
	         return KeyStore.getInstance("BKS");
	    
	}
	
	/**
	 * Each byte is masked to 0–255 and split into high and low four bits, each indexing the
	 * sixteen-entry table, giving two characters per byte.
	 */
	public String encode(byte[] b) {
		  byte[] hexChars = {  0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66 };
			
		    StringBuilder sb = new StringBuilder(2 * b.length);
		    for (int i = 0; i < b.length; i++) {
		      int v = b[i] & 0xff;
		      sb.append((char) hexChars[v >> 4]);
		      sb.append((char) hexChars[v & 0xf]);
		    }
		    return sb.toString();
		  }
}
