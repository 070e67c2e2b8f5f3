/*
 * Watches exchanges for a successful GET PROCESSING OPTIONS and turns the Application File Locator
 * in its reply into a list of READ RECORD commands, each expected to answer with the OK status.
 * The list is held until the next predictFor call. That call hands it out only if the command
 * asked about equals the first predicted one, and discards it either way. The AFL is taken from a
 * format 1 reply (tag 80, after the two-byte AIP) or from a format 2 reply (tag 94 inside template
 * 77).
 */
package sts.drivers.common.commandbuffering;

import java.util.Vector;

import sts.common.ImmutableByteArray;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.drivers.cardholder.STSAPDU;
import sts.drivers.cardholder.STSResponseAPDU;
import sts.drivers.common.STSSerialPortConstants;
import sts.logging.application.STSAppLog;

/**
 * Predicts the series of commands which read the
 * application data when the first command is a GPO.
 */
/* Spec reference:
 * From 7816-4: Commands for application file locator:
 *      00 B2 numrec sfi> 3
 *
 *      where
 *         numrec = record number (1.....254)
 *         sfi    = SFI << 3 | 4:
 */
public class STSReadApplicationDataAPDUPredictor implements STSAPDUPredictor {
	
	private STSAppLog log = 
	  STSAppLog.getLogger(loggerClass == null ? (loggerClass = classForName("sts.drivers.common.commandbuffering.STSReadApplicationDataAPDUPredictor")) : loggerClass);
	 
	private static final STSAPDU SELECT_AID = new STSAPDU(0x00, 0xA4, 0x04, 0x00, null);
	private static final STSAPDU GET_PROCESSING_OPTIONS = new STSAPDU(0x80, 0xA8, 0x00, 0x00, null);

	private static final int READ_RECORD_CLA = 0x00;
	private static final int READ_RECORD_INS = 0xB2;
	/**
	 * OR-ed with the AFL's SFI byte to form P2; for example, AFL byte 0x08 gives P2 0x0C.
	 */
	private static final int READ_RECORD_P2 = 0x04;
	
	/**
	 * A one-shot slot: a successful GPO exchange sets it, and predictFor and reset clear it.
	 */
	private FutureAPDU[] predictedCommands = null;
	
	public void addExchange(STSAPDU command, STSResponseAPDU response) {
		log.trace("addExchange", " Command: ", command);
		log.trace("addExchange", "Response: ", response);

		// A failed exchange never changes the current predictions, so an earlier set survives an
		// error reply.
		if (!response.isA(STSSerialPortConstants.RESP_OK)) {
			return;
		}

		log.trace("addExchange", "Response had RESP_OK");
		// Only GPO replies replace the predictions; any other OK exchange leaves them as they are.
		if (GET_PROCESSING_OPTIONS.like(command)) {
			predictFromGetProcessingOptions(command, response);
		}		
	}

	public void reset() {
		predictedCommands = null;
	}

	public FutureAPDU[] predictFor(STSAPDU command) {
		log.debug("predictFor", "Entered with command", command);

		FutureAPDU[] result;
		
		if (predictedCommands == null || predictedCommands.length == 0) {
			log.debug("predictFor", "No predictions available");
			result = null;
		} else if (predictedCommands[0].getCommand().equals(command)) {
			log.debug("predictFor", "Predictions available and correct");
			result = predictedCommands;
		} else {
			log.debug("predictFor", "Predictions available but incorrect", predictedCommands[0].getCommand());
			result = null;
		}

		// Predictions are only offered once
		predictedCommands = null;
		
		return result;
	}

	
	private void predictFromGetProcessingOptions(STSAPDU command, STSResponseAPDU response) {
		if (!response.isA(STSSerialPortConstants.RESP_OK)) {
			log.debug("predictFromGetProcessingOptions", "Response not RESP_OK, cannot make predictions");
			return;
		}

		ImmutableByteArray data = ImmutableByteArray.getInstance(response.getData()); 
		ImmutableByteArray afl;
		
		// The first data byte selects the format: 0x80 is the primitive format 1 and 0x77 the
		// constructed format 2.
		if (data.get(0) == 0x80) {
			afl = getAFLFromTag80(data);
		} else if (data.get(0) == 0x77) {
			afl = getAFLFromTag77(data);
		} else {
			log.debug("predictFromGetProcessingOptions", "Response does not contain tag 80 or tag 77, cannot make predictions");
			return;
		}
		
		if (afl == null) {
			log.debug ("predictFromGetProcessingOptions", "Response contains malformed tag 80 or tag 77, cannot make predictions");
			return;
		}
		
		// Each AFL entry is four bytes: the SFI byte, the first record, the last record, and the
		// count of records used for data authentication.
		if (afl.length() % 4 != 0) {
			log.debug("predictFromGetProcessingOptions", "AFL is not a multiple of 4 bytes long, cannot make predictions");
			return;
		}
		
		Vector newCommands = new Vector();
		
		for (int i = 0; i < afl.length(); i+= 4) {
			// Masking with 0xff turns the signed bytes into 0 to 255, so record numbers above 127
			// stay positive.
			predictFromAFLEntry (newCommands,
					afl.get(i) & 0xff, 
					afl.get(i+1) & 0xff, 
					afl.get(i+2) & 0xff, 
					afl.get(i+3) & 0xff);
		}
		
		log.debug("predictFromGetProcessingOptions", "Created predictions", newCommands.size());
		
		FutureAPDU [] commandArray = new FutureAPDU[newCommands.size()];
		for (int i = 0; i < commandArray.length; i++) {
			commandArray[i] = (FutureAPDU)newCommands.elementAt(i);
			log.debug("predictFromGetProcessingOptions", "    command", commandArray[i]);
		}
		
		// This replaces any previous predictions; an empty array, such as one from an empty tag
		// 94, is later treated by predictFor as no predictions.
		predictedCommands = commandArray;
	}
	
	/** 
	 * Predict commands to read all records of the SFI from the first record to
	 * (inclusive) the last record. The number of records to perform DA on is ignored.
	 * 
	 * @param predictedCommands The list of commands to add to
	 * @param sfi The sfi
	 * @param firstRecord The first record described in this entry
	 * @param lastRecord The last record described in this entry
	 * @param daRecords The number of records which should be treated with SDA
	 */
	
	private void predictFromAFLEntry(Vector predictedCommands, int sfi, int firstRecord, int lastRecord, int daRecords) {
		log.debug("predictFromAFLEntry", "Entered with sfi", sfi);
		log.debug("predictFromAFLEntry", "     firstRecord", firstRecord);
		log.debug("predictFromAFLEntry", "      lastRecord", lastRecord);
		
		// If lastRecord is below firstRecord, nothing is added. Example: entry 08 01 03 00 yields
		// READ RECORD with P1 set to 1, 2 and 3, all with P2 0x0C.
		for (int i = firstRecord; i <= lastRecord; i++) {
			// The expected response is the OK status alone, and the evaluator compares each real
			// reply against it with isA.
			FutureAPDU futureAPDU = new FutureAPDU(new STSAPDU(READ_RECORD_CLA, READ_RECORD_INS, i, sfi | READ_RECORD_P2, null), STSSerialPortConstants.RESP_OK);			

			log.trace("predictFromAFLEntry", " command", futureAPDU);
			predictedCommands.addElement(futureAPDU);
		}
	}
	
	
	private ImmutableByteArray getAFLFromTag80(ImmutableByteArray responseData) {
		log.trace("getAFLFromTag80", "Retrieving data from tag 80:", responseData);
		
		try {
			STSBerTlv tag80 = new STSBerTlv(responseData.getArray());
			ImmutableByteArray data = ImmutableByteArray.getInstance(tag80.getValue());

			// The tag 80 value holds the 2-byte AIP followed by the AFL, so anything under 6 bytes
			// cannot hold one 4-byte AFL entry.
			if (data.length() < 6) {
				log.debug("getAFLFromTag80", "Tag 80 is not long enough to contain an AFL (2 bytes) and at least one AIP (4*n bytes)", data);
				return null;
			}
			
			// Example: value 19 80 08 01 01 00 gives AFL 08 01 01 00, with the AIP dropped.
			return data.region(2, data.length()-2);
		} catch (STSBerTlvException e) {
			log.warn("getAFLFromTag80", "Format error in tag 80", e);
			return null;
		}	
	}
	
	private ImmutableByteArray getAFLFromTag77(ImmutableByteArray responseData) {
		log.trace("getAFLFromTag77", "Retrieving data from tag 77:", responseData);
		
		try {
			STSBerTlv tag77 = new STSBerTlv(responseData.getArray());

			// Template 77 must be constructed to hold child TLVs such as tag 94.
			if (!tag77.isConstructed()) {
				log.debug("getAFLFromTag77", "Tag 77 is not constructed!", responseData);
				return null;
			}
			
			for (STSBerTlv child = tag77.getFirstSTSBerTLV(); child != null; child = tag77.getNextSTSBerTLV()) {
				log.trace("getAFLFromTag77", "Found tag", child.getName());
				
				// The first child named 94 is returned as the AFL; if there is none, the loop ends
				// and null follows.
				if ("94".equals(child.getName())) {
					log.trace("getAFLFromTag77", "Tag is AFL");
					return ImmutableByteArray.getInstance(child.getValue());

				} 
			}
			
			return null;
			
		} catch (STSBerTlvException e) {
			log.warn("getAFLFromTag77", "Format error in tag 77", e);
			return null;
		}
	}	
	

	static Class loggerClass;
	static Class classForName(String name) {
	    try {
	      return Class.forName(name);
	    } catch (ClassNotFoundException e) {
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	  }
}
