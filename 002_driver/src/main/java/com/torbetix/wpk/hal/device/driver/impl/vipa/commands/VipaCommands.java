/*
 * Builds byte frames for a card device reached through a PedConnection, sends them, and turns the
 * replies into booleans, enums or result objects. Each frame starts with 0x01, keeps in byte 2 the
 * count of the bytes that follow up to the trailing LRC, and ends with that LRC. The static
 * methods handle file transfer on a connection passed in. updateFile and readBinary name no file,
 * so they act on whatever an earlier select call chose, and loadFile keeps that order. The
 * instance methods use the held connection and parser, and store the last parsed reply in a shared
 * map field.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.KernelUtility;
import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.common.wpkenum.BatteryStatus;
import com.torbetix.wpk.common.wpkenum.DeviceReaderModes;
import com.torbetix.wpk.common.wpkenum.ErrorCodeTags;
import com.torbetix.wpk.hal.device.driver.configenum.CardStatusValues;
import com.torbetix.wpk.hal.device.driver.configenum.KeyBoardStatus;
import com.torbetix.wpk.hal.device.driver.exception.WpkDeviceDriverException;
import com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser.VipaResponseParser;
import com.torbetix.wpk.hal.device.driver.objects.BinaryStatus;
import com.torbetix.wpk.hal.device.driver.objects.DisplayMenuDriverResult;
import com.torbetix.wpk.hal.device.driver.objects.DisplayMessageDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.ResetDevice;
import com.torbetix.wpk.hal.device.driver.objects.ResetDeviceParam;
import com.torbetix.wpk.hal.device.driver.utility.CommandPreparationUtility;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpk.physical.comm.PedConnectionType;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Contains Implementation of VIPA commands.
 */
public class VipaCommands {

	private static final Logger LOGGER = LoggerFactory.getLogger(VipaCommands.class);

	private final PedConnection pedConnection;
	/**
	 * Holds the last map produced by commandResponseParser. resetDevice,
	 * enableReaderAndGetCardStatus and displayMenu each overwrite it and read it back within the
	 * same call.
	 */
	private Map<String, String> parseResponseMap = null;
	/**
	 * One parser per instance, shared by every instance method that decodes a reply into tag/value
	 * entries.
	 */
	private final  VipaResponseParser commandResponseParser ;

	/**
	 * VipaCommands constructor, which will initialise command parser and pedConnection.
	 * 
	 * @param pedConnection
	 */
	public VipaCommands(PedConnection pedConnection) {
		this.pedConnection = pedConnection;
		this.commandResponseParser = new VipaResponseParser();
	}

	/**
	 * @param fileName name of the file to select
	 * 
	 * @param pedConnection the connection instance 
	 * @return the boolean value of command execution status
	 */
	public static boolean selectFile(String fileName, PedConnection pedConnection) {
		boolean returnstatus = false;

		// These bytes form the data part of the frame and are appended after the eight-byte
		// header.
		byte[] convertedBytes = Hex.fromString(Hex.stringToHex(fileName));

		/**
		 * creating command structure with data length 8
		 */
		byte[] startBytes = new byte[8];

		// Byte 0 is 0x01, byte 2 counts the bytes after it up to the LRC, bytes 4 and 5 are fixed
		// for this command, and byte 7 is the data length. Bytes 1, 3 and 6 stay zero.
		startBytes[0] = 0x01;
		startBytes[4] = (byte) 0xA4;
		startBytes[5] = 0x04;

		// Example: a name of 12 single-byte characters gives byte 7 = 12 and byte 2 = 17. That is
		// the five header bytes from index 3 to 7 plus the name, and the whole frame is 8 + 12 + 1
		// = 21 bytes. A length over 255 keeps only its low eight bits.
		startBytes[7] = (byte) fileName.length();
		startBytes[2] = (byte) (fileName.length() + 5);

		/**
		 * appending command structure with file name and appending with LRC
		 * byte.
		 */
		byte[] prefinal = Hex.append(startBytes, convertedBytes);
		// The LRC is computed over every byte before it, including the leading 0x01, and is
		// appended as the final byte.
		byte[] lrc = { Hex.calculateLrc(prefinal) };
		byte[] finalCommand = Hex.append(prefinal, lrc);

		LOGGER.info("CMD_REQ", () -> "Select File", () -> Hex.toString(finalCommand));

		long startTime = System.currentTimeMillis();
		// Waits up to 5000 ms; a null reply leaves the result false.
		byte[] response = pedConnection.sendRecieve(5000, finalCommand, "", true);

		LOGGER.info("CMD_TIME", () -> "Select File", () -> System.currentTimeMillis() - startTime);
		if (response != null) {
			LOGGER.info("CMD_RES", () -> "Select File", () -> Hex.toString(response));
			returnstatus = isCorrectResponse(response);
		}

		return returnstatus;
	}

	/**
	 * @param response raw response bytes
	 * @return true if the response contains the success status 9000
	 */
	private static boolean isCorrectResponse(byte[] response) {
		boolean reponseStatus = false;

		String result = Hex.toString(response);
		// Matches 9000 anywhere in the hex text of the whole reply, including its LRC, and not
		// only as the last two status bytes.
		reponseStatus = (result != null && !result.equals("") && result.contains("9000"));

		return reponseStatus;
	}

	/**
	 * @param fileName name of the file to truncate and select
	 * 
	 * @param pedConnection the connection instance 
	 * @return the boolean value of command execution status
	 */
	public static boolean truncateAndSelectFile(String fileName, PedConnection pedConnection) {
		boolean returnstatus = false;
		byte[] convertedBytes = Hex.fromString(Hex.stringToHex(fileName));

		/**
		 * creating command structure with data length 8
		 */
		byte[] startBytes = new byte[8];

		startBytes[0] = 0x01;
		startBytes[4] = (byte) 0xA4;
		// The frame is the same as in selectFile except that byte 5 is 0x05 instead of 0x04.
		// loadFile calls this method before updateFile for both the target file and the temporary
		// file.
		startBytes[5] = 0x05;

		startBytes[7] = (byte) fileName.length();
		startBytes[2] = (byte) (fileName.length() + 5);

		/**
		 * appending command structure with file name and appending with LRC
		 * byte.
		 */
		byte[] prefinal = Hex.append(startBytes, convertedBytes);
		byte[] lrc = { Hex.calculateLrc(prefinal) };
		byte[] finalCommand = Hex.append(prefinal, lrc);

		LOGGER.info("CMD_REQ", () -> "Truncate and Select File", () -> Hex.toString(finalCommand));

		long startTime = System.currentTimeMillis();
		byte[] response = pedConnection.sendRecieve(5000, finalCommand, "", true);

		LOGGER.info("CMD_TIME", () -> "Truncate and Select File", () -> System.currentTimeMillis() - startTime);
		if (response != null) {
			LOGGER.info("CMD_RES", () -> "Truncate and Select File", () -> Hex.toString(response));
			returnstatus = isCorrectResponse(response);
		}

		return returnstatus;
	}


	/**
	 * Writes the data to the selected file in chunks of 240 bytes.
	 * 
	 * @param updateData data to write
	 * @param index offset to write at, 0 to write the data from the start
	 * @param pedConnection the connection instance
	 * @return true if all chunks were written successfully
	 */
	public static boolean updateFile(byte[] updateData, int index, PedConnection pedConnection) {
		// Starts true and is ANDed with each chunk's result, so one rejected chunk makes the whole
		// call false while the remaining chunks are still sent.
		boolean returnstatus = true;

		int uploadedByte = 0;
		// With at most 240 bytes per chunk, the length bytes 7 and 2 (chunk + 1 and chunk + 6)
		// reach at most 246 and still fit in one byte.
		int chunkSize = 240;

		// The header is reused across passes. Bytes 5, 6 and 8 receive the offset on each pass
		// through setOffsettoReadDataOnPort, and byte 8 is counted inside the data length.
		byte[] updatesBytes = new byte[9];

		updatesBytes[0] = 0x01;
		updatesBytes[4] = (byte) 0xD6;
		updatesBytes[5] = (byte) 0x80;
		updatesBytes[8] = 0x01;

		// Trace with index 0 and 500 bytes: chunks of 240 go at offsets 0 and 240. Then 480 + 240
		// >= 500 shrinks the chunk to 20 at offset 480, uploadedByte becomes 500 and the loop
		// ends. Empty data sends nothing, and the call returns true because 0 equals the length.
		while (uploadedByte < updateData.length) {
			if ((uploadedByte + chunkSize) >= updateData.length) {
				chunkSize = updateData.length - uploadedByte;
				if (index > 0) {
					uploadedByte = index;
				}
			}

			byte[] subBytes = new byte[chunkSize];
			if (index == 0) {
				System.arraycopy(updateData, uploadedByte, subBytes, 0, chunkSize);
			} else {
				System.arraycopy(updateData, 0, subBytes, 0, chunkSize);
			}

			// Byte 7 counts the chunk plus header byte 8. Byte 2 counts bytes 3 to 8 plus the
			// chunk.
			updatesBytes[7] = (byte) (subBytes.length + 1);
			updatesBytes[2] = (byte) (subBytes.length + 6);

			// The offset becomes hex text and then bytes, so its byte count decides which header
			// positions setOffsettoReadDataOnPort fills.
			byte[] offsetBytes = Hex.fromString(Integer.toHexString(uploadedByte));
			updatesBytes = setOffsettoReadDataOnPort(offsetBytes, updatesBytes);

			byte[] updateRreFinal = Hex.append(updatesBytes, subBytes);
			byte[] updateLrc = { Hex.calculateLrc(updateRreFinal) };
			byte[] updateFinalCommand = Hex.append(updateRreFinal, updateLrc);
			LOGGER.info("CMD_REQ", () -> "Update File", () -> Hex.toString(updateFinalCommand));

			long startTime = System.currentTimeMillis();
			byte[] response = pedConnection.sendRecieve(5000, updateFinalCommand, "", true);

			LOGGER.info("CMD_TIME", () -> "Update File", () -> System.currentTimeMillis() - startTime);
			// A null response stops the upload, and the short count is reported as failure.
			if (response != null) {
				LOGGER.info("CMD_RES", () -> "Update File", () -> Hex.toString(response));
				long now = System.currentTimeMillis();
				returnstatus &= isCorrectResponse(response);
				uploadedByte += chunkSize;
			} else {
				break;
			}
		}

		if (uploadedByte != updateData.length) {
			returnstatus = false;
		}

		return returnstatus;
	}


	/**
	 * @param fileName name of the file on the device
	 * @param pedConnection the connection instance
	 * @return size of the file
	 */
	public static int readFileSize(String fileName, PedConnection pedConnection) {
		// Reads the status through BinaryStatusCommand and returns only its size field; the
		// checksum from the same reply is dropped.
		BinaryStatusCommand binaryStatusCommand = new BinaryStatusCommand(pedConnection);
		BinaryStatus binaryStatus = binaryStatusCommand.getBinaryStatus(fileName);
		return binaryStatus.getFilesize();
	}


	/**
	 * Reads the selected file in chunks of 240 bytes.
	 * 
	 * @param fileSize number of bytes to read
	 * @param pedConnection the connection instance
	 * @return file content
	 */
	public static byte[] readBinary(int fileSize, PedConnection pedConnection) {
		// A size of 0 sends nothing, because the first pass sets chunkSize to 0 and the loop ends,
		// returning an empty array.
		byte[] fileContent = new byte[fileSize];

		int uploadedByte = 0;
		int chunkSize = 240;
		// Trace for 500 bytes: reads 240 at 0, 240 at 240, then 20 at 480, and uploadedByte
		// becomes 500. The next pass sets chunkSize to 0, sends nothing, and the chunkSize
		// condition ends the loop.
		while (uploadedByte <= fileSize && chunkSize > 0) {
			if ((uploadedByte + chunkSize) >= fileSize) {
				chunkSize = fileSize - uploadedByte;
			}

			if (chunkSize > 0) {
				// In the ten-byte header, byte 2 = 7 counts bytes 3 to 9, and byte 9 holds how
				// many bytes to read. Bytes 5, 6 and 8 receive the offset.
				byte[] startBytes = new byte[10];

				startBytes[0] = 0x01;
				startBytes[2] = 0x07;
				startBytes[4] = (byte) 0xB0;
				startBytes[5] = (byte) 0x80;
				startBytes[7] = 0x01;

				startBytes[9] = (byte) chunkSize;

				byte[] offsetBytes = Hex.fromString(Integer.toHexString(uploadedByte));
				startBytes = setOffsettoReadDataOnPort(offsetBytes, startBytes);


				byte[] updateLrc = { Hex.calculateLrc(startBytes) };
				byte[] updateFinalCommand = Hex.append(startBytes, updateLrc);

				LOGGER.info("CMD_REQ", () -> "Read Binary", () -> Hex.toString(updateFinalCommand));
				byte[] response = pedConnection.sendRecieve(5000, updateFinalCommand, "", true);
				if (response != null) {
					LOGGER.info("CMD_RES", () -> "Read Binary", () -> Hex.toString(response));
					// Byte 2 of the reply is its length. The copy takes length - 2 bytes from
					// index 3, leaving out the last two counted bytes. A reply whose length byte
					// is 0xF2 (242) yields 240 copied bytes. uploadedByte then advances by
					// chunkSize, whatever was copied.
					int length = Hex.hexToDecimal(Hex.toString(new byte[] { response[2] }));
					// A null response ends the read, and the rest of the content stays unfilled.
					System.arraycopy(response, 3, fileContent, uploadedByte, length - 2);
					uploadedByte += chunkSize;
				} else {
					break;
				}
			}
		}

		return fileContent;
	}

	/**
	 * Writes the offset bytes into the command header.
	 * 
	 * @param offsetBytes offset bytes
	 * @param startBytes command header
	 * @return the updated command header
	 */
	public static byte[] setOffsettoReadDataOnPort(byte[] offsetBytes, byte[] startBytes) {
		int offset;

		// The offset is placed by its byte count. One byte goes to index 8. With two bytes, the
		// lower goes to index 8 and the higher to index 6. A third, highest byte is added to 0x80
		// and written to index 5, replacing the 0x80 both callers put there. Other lengths leave
		// the header unchanged, and the array passed in is modified and returned. Example: 4096
		// gives bytes 10 00, so index 6 = 0x10 and index 8 = 0x00. 0x100000 gives 10 00 00, so
		// index 5 = 0x90.
		if ( offsetBytes.length == 1) {
			startBytes[8] = offsetBytes[0];
		}

		if ( offsetBytes.length == 2) {

			startBytes[8] = offsetBytes[1];
			startBytes[6] = offsetBytes[0];
		}

		if ( offsetBytes.length == 3) {

			startBytes[8] = offsetBytes[2];
			startBytes[6] = offsetBytes[1];
			offset = offsetBytes[0];
			offset += 0x80;

			startBytes[5] = (byte) offset;
		}



		return startBytes;

	}



	/**
	 * @param resetType
	 *            type of reset device command
	 * @param hardResetCounter 
	 * @param timeout 
	 * @return reset object
	 */
	public ResetDevice resetDevice(ResetDeviceParam resetType, int hardResetCounter, long timeout) {

		// Returned even when no reply arrives, in which case this method sets none of its fields.
		ResetDevice resetDeviceObj = new ResetDevice();
		byte[] response = null;
		// Soft and hard reset frames differ only in bytes 5 and 6: soft sets byte 6 to 0x01, and
		// hard sets byte 5 to 0x01. Without a positive timeout, soft waits 5000 ms and hard only
		// 500 ms.
		if (resetType.equals(ResetDeviceParam.SOFT_RESET)) {
			byte[] command = new byte[7];
			command[0] = 0x01;
			command[2] = 0x04;
			command[3] = (byte) 0xD0;
			command[6] = 0x01;
			byte[] updateLrc = { Hex.calculateLrc(command) };
			byte[] updateFinalCommand = Hex.append(command, updateLrc);
			LOGGER.info("CMD_REQ", () -> "Reset Device", () -> Hex.toString(updateFinalCommand));

			response = pedConnection.sendRecieve(timeout > 0 ? timeout : 5000L, updateFinalCommand, "", true);

			byte[] softResetResponse = response;
			LOGGER.info("CMD_RES", () -> "Reset Device Response", () -> Hex.toString(softResetResponse));

		} else {
			byte[] command = new byte[7];
			command[0] = 0x01;
			command[2] = 0x04;
			command[3] = (byte) 0xD0;
			command[5] = 0x01;
			byte[] updateLrc = { Hex.calculateLrc(command) };
			byte[] updateFinalCommand = Hex.append(command, updateLrc);
			LOGGER.info("CMD_REQ", () -> "Reset Device", () -> Hex.toString(updateFinalCommand));
			response = pedConnection.sendRecieve(timeout > 0 ? timeout : 500L, updateFinalCommand, "", true);

			// hardResetCounter is a by-value parameter, so the increment is seen only here. On a
			// missing reply, a caller passing 2 or more gets the exception, while 0 or 1 goes on
			// to the reconnect step.
			hardResetCounter++;

			if (response == null || response.length <= 0) {
				if (hardResetCounter > 2) {
					LOGGER.error("ERROR_MSG", () -> "resetDevice");
					throw new WpkDeviceDriverException(WpkExceptionMessages.WPK_EXCEPTION_UNABLE_HARD_RESET_DEVICE.getErrorCode(),
							WpkExceptionMessages.WPK_EXCEPTION_UNABLE_HARD_RESET_DEVICE.getErrorMessage(),
							"Not able to get Hard Reset Response", "wpk-hal-device-driver : resetDevice()",
							WpkExceptionMessages.WPK_EXCEPTION_UNABLE_HARD_RESET_DEVICE.getErrorRecoveryAction());
				}

				// Socket connections skip the reconnect, so a missing reply there falls through
				// with a null response and an unfilled ResetDevice. Other connection types are
				// closed and given 300 ms. They are then reopened within the timeout (80000 ms by
				// default) and read once for 500 ms to pick up the reset reply.
				if (!PedConnectionType.SOCKET.equals(pedConnection.getConnectionDetail().getPedConnectionType())) {
					pedConnection.closeConnection();
					KernelUtility.delay(300);
					if (!retryConnection(pedConnection, timeout > 0 ? timeout : 80000L)) {
						throw new WpkDeviceDriverException(
								WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE.getErrorCode(),
								WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE .getErrorMessage(),
								"Not able to connect the device",
								"wpk-hal-device-driver : resetDevice()",
								WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE.getErrorRecoveryAction());

					}
					response = pedConnection.receive(500L);
				}
			}
		}

		if (response != null) {
			byte[] finalResponse = response;
			LOGGER.info("CMD_RES", () -> "Reset Device", () -> Hex.toString(finalResponse));
			// The parsed map is stored in the shared field before it goes to
			// parseResetDeviceResponse, which reads the PTID from it.
			parseResponseMap = commandResponseParser.parseResponse(response);
			parseResetDeviceResponse(response, parseResponseMap, resetDeviceObj);
		}
		return resetDeviceObj;

	}



	/**
	 * @param mode
	 * @return CardStatusValues
	 */
	public CardStatusValues enableReaderAndGetCardStatus(DeviceReaderModes mode, long timeout) {

		byte readerMode;
		// Only MAGS_STRIPE selects 0x5D; DEFAULT and every other mode use 0x0B.
		switch (mode) {
		case DEFAULT:
			readerMode = 0x0B;
			break;
		case MAGS_STRIPE:
			readerMode = 0x5D;
			break;
		default:
			readerMode = 0x0B;
		}

		// The frame is 01 00 04 D0 60 <mode> 01, where byte 2 = 4 counts bytes 3 to 6, and it is
		// then passed to prepareCmdWithLrc.
		byte[] command = new byte[7];
		command[0] = 0x01;
		command[2] = 0x04;
		command[3] = (byte) 0xD0;
		command[4] = 0x60;
		command[5] = readerMode;
		command[6] = 0x01;

		byte[] updateFinalCommand = Hex.prepareCmdWithLrc(command);
		LOGGER.info("CMD_REQ", () -> "Card Status", () -> Hex.toString(updateFinalCommand));
		byte[] response = pedConnection.sendRecieve(5000, updateFinalCommand, "", false);

		if (response != null && response.length != 0) {

			LOGGER.info("CMD_RES", () -> "Card Status", () -> Hex.toString(response));

			parseResponseMap = commandResponseParser.parseResponse(response);

			// Tag 48 of the parsed reply carries the status code that the switch below maps.
			String responseStatus = parseResponseMap.get("48");
			// Status 0000 maps to NO_CARD_INSERTED_SWIPED. With a positive timeout, the method
			// first waits that long for one more message and re-reads tag 48 from it. If nothing
			// arrives, the first 0000 stands.
			if (responseStatus != null && !responseStatus.trim().equals("") && responseStatus.trim().equals("0000")
					&& timeout > 0) {
				byte[] response1 = pedConnection.receive(timeout);
				if (response1 != null && response1.length != 0) {

					LOGGER.info("READ_PORT", () -> Hex.toString(response1));

					parseResponseMap = commandResponseParser.parseResponse(response1);
					responseStatus = parseResponseMap.get("48");
				}
			}

			if (responseStatus != null && !responseStatus.equals("")) {
				// Four codes (0005, 0007, 000D, 000F) all map to CARD_SWIPED, and any code not
				// listed gives UNKNOWN.
				switch (responseStatus.trim()) {

				case "0000":
					return CardStatusValues.NO_CARD_INSERTED_SWIPED;
				case "0005":
					return CardStatusValues.CARD_SWIPED;
				case "0007":
					return CardStatusValues.CARD_SWIPED;
				case "000D":
					return CardStatusValues.CARD_SWIPED;
				case "000F":
					return CardStatusValues.CARD_SWIPED;
				case "0100":
					return CardStatusValues.WRONG_INSERTED;
				case "0300":
					return CardStatusValues.CHIP_INSERTED;
				case "0001":
					return CardStatusValues.WRONG_SWIPED;

				default:
					return CardStatusValues.UNKNOWN;
				}
			} else {
				return CardStatusValues.UNKNOWN;
			}
		} else {

			// A missing or empty reply is classified by probing the link: a connected device that
			// did not answer gives TIMEOUT.
			if (VipaStaticCommands.isConnected(pedConnection)) {
				return CardStatusValues.TIMEOUT;
			} else {
				return CardStatusValues.PIN_PED_DISCONNECTED;
			}
		}
	}

	/**
	 * @param mode
	 * 
	 * @return Response.
	 */
	public boolean disableDeviceReader(DeviceReaderModes mode) {

		byte[] response = null;

		// Modes without a case send nothing, leave response null and return false.
		switch (mode) {
		case CHIP:
			LOGGER.info("CMD_REQ", () -> "Disable Device Reader", () -> Hex.toString(VerifoneCommands.DISABLE_ICC_READER.getCommand()));
			response = pedConnection.sendRecieve(VerifoneCommands.DISABLE_ICC_READER.getTimeout(), VerifoneCommands.DISABLE_ICC_READER.getCommand(), "", false);
			break;

		case MAGS_STRIPE:
			LOGGER.info("CMD_REQ", () -> "Disable Device Reader", () -> Hex.toString(VerifoneCommands.DISABLE_MAGSTRIPE_READER.getCommand()));
			response = pedConnection.sendRecieve(VerifoneCommands.DISABLE_MAGSTRIPE_READER.getTimeout(), VerifoneCommands.DISABLE_MAGSTRIPE_READER.getCommand(), "", false);
			break;
		case CONTACTLESS:
			LOGGER.info("CMD_REQ", () -> "Disable Device Reader", () -> Hex.toString(VerifoneCommands.DISABLE_CONTACTLESS_READER.getCommand()));
			// Contactless is the only disable case that then listens 100 ms for a further message,
			// logs it as unsolicited and discards it. The result still depends only on the first
			// reply.
			response = pedConnection.sendRecieve(VerifoneCommands.DISABLE_CONTACTLESS_READER.getTimeout(), VerifoneCommands.DISABLE_CONTACTLESS_READER.getCommand(), "", true);
			byte[] response1 = pedConnection.receive(100L);
			if (response1 != null) {
				LOGGER.info("CMD_RES", () -> "Unsolicited", () -> Hex.toString(response1));
			}
			break;

		case MAGS_STRIPE_WITH_KEYBOARD:
			LOGGER.info("CMD_REQ", () -> "Disable Device Reader", () -> Hex.toString(VerifoneCommands.DISABLE_MAGSTRIPE_READER_WITH_KEYBOARD.getCommand()));
			response = pedConnection.sendRecieve(VerifoneCommands.DISABLE_MAGSTRIPE_READER_WITH_KEYBOARD.getTimeout(), VerifoneCommands.DISABLE_MAGSTRIPE_READER_WITH_KEYBOARD.getCommand(), "", false);
			break;

		case BOTH_CHIP_MAG:
			LOGGER.info("CMD_REQ", () -> "Disable Device Reader", () -> Hex.toString(VerifoneCommands.DISABLE_BOTH_ICC_MAG_STRIPE.getCommand()));
			response = pedConnection.sendRecieve(VerifoneCommands.DISABLE_BOTH_ICC_MAG_STRIPE.getTimeout(), VerifoneCommands.DISABLE_BOTH_ICC_MAG_STRIPE.getCommand(), "", false);
			break;
		default:
			break;
		}

		if (response != null) {
			byte[] finalResponse = response;
			LOGGER.info("CMD_RES", () -> "Disable Device Reader", () -> Hex.toString(finalResponse));
		}

		return response != null ? isCorrectResponse(response) : false;
	}


	/**
	 * @param mode
	 * 
	 * @return Response.
	 */
	public boolean enableDeviceReader(DeviceReaderModes mode) {

		byte[] response = null;

		// Only MAGS_STRIPE and CONTACTLESS send a frame; every other mode returns false with no
		// traffic.
		switch (mode) {

		case MAGS_STRIPE:
			LOGGER.info("CMD_REQ", () -> "Enable Device Reader", () -> Hex.toString(VerifoneCommands.ENABLE_MAGSTRIPE_READER.getCommand()));
			response = pedConnection.sendRecieve(VerifoneCommands.ENABLE_MAGSTRIPE_READER.getTimeout(), VerifoneCommands.ENABLE_MAGSTRIPE_READER.getCommand(), "", false);
			break;

		case CONTACTLESS:
			LOGGER.info("CMD_REQ", () -> "Enable Device Reader", () -> Hex.toString(VerifoneCommands.ENABLE_CONTACTLESS_READER.getCommand()));
			response = pedConnection.sendRecieve(VerifoneCommands.ENABLE_CONTACTLESS_READER.getTimeout(), VerifoneCommands.ENABLE_CONTACTLESS_READER.getCommand(), "", true);
			break;
		default:
			break;
		}

		if (response != null) {
			byte[] finalResponse = response;
			LOGGER.info("CMD_RES", () -> "Enable Device Reader", () -> Hex.toString(finalResponse));
		}

		return response != null ? isCorrectResponse(response) : false;
	}

	/**
	 * @param command display message data
	 * 
	 * @return Response.
	 */
	public boolean displayMessages(DisplayMessageDriverParam... command) {

		StringBuilder commandString = new StringBuilder();

		byte[] finalCommand;
		if (command != null && command.length > 0) {
			// Each parameter adds its line-feed bytes, an optional 09, and then its message as hex
			// text, all into one shared buffer.
			for (DisplayMessageDriverParam cmd : command) {
				int count = 2;
				int lineEnd = cmd.getNumberOfLines();
				// leftPad repeats 0D to fill lineEnd * 2 characters, giving one 0D byte per line:
				// 3 lines give 0D0D0D.
				int len = lineEnd * count;
				String str = "0D";

				commandString.append(StringUtils.leftPad("", len, str));

				if (cmd.isCenterLine()) {
					commandString.append("09");
				}

				if (cmd.getMessage().contains("\u20AC") || cmd.getMessage().contains("\u00A3") || cmd.getMessage().contains("\u00A5")) {
					commandString.append(CommandPreparationUtility.handleCurrencySymbol(cmd.getMessage()));
				} else {
					commandString.append(Hex.stringToHex(cmd.getMessage()));
				}
			}

			// computeDataLength runs once over the message bytes before the D2 01 00 01 fields are
			// added. It runs again afterwards over the whole body, before appendPrologue. With no
			// parameters, the fields are D2 01 01 01 and only the second length step runs.
			CommandPreparationUtility.computeDataLength(commandString);
			CommandPreparationUtility.addAdditionalFields(commandString, "D2", "01", "00", "01");
		} else {
			CommandPreparationUtility.addAdditionalFields(commandString, "D2", "01", "01", "01");
		}

		CommandPreparationUtility.computeDataLength(commandString);
		CommandPreparationUtility.appendPrologue(commandString);

		finalCommand = CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(commandString.toString()));
		LOGGER.info("CMD_REQ", () -> "Display Message", () -> Hex.toString(finalCommand));

		byte[] response = pedConnection.sendRecieve(5000, finalCommand, "", true);

		LOGGER.info("CMD_RES", () -> "Display Message", () -> Hex.toString(response));

		if (response != null && response.length != 0) {

			// Success is a 9000 anywhere in the reply's hex text.
			return Hex.toString(response).contains("9000");
		} else {
			return false;
		}

	}

	/**
	 * @param finalCommand
	 * @param menuResult 
	 * @param timeout 
	 * 
	 * @return Response.
	 */
	public DisplayMenuDriverResult displayMenu(List<byte[]> finalCommand, DisplayMenuDriverResult menuResult, long timeout) {

		String parseResponse = "";
		String responseStaus = "";
		String result = "";

		// The list must hold at least one frame. Every frame but the last is sent with a 2000 ms
		// limit and no reply is read, so a single-frame list skips this loop.
		if (finalCommand.size() > 1) {
			for (int i = 0; i < finalCommand.size() - 1; i++) {
				int finalI = i;
				LOGGER.info("CMD_REQ", () -> "Display Menu", () -> Hex.toString(finalCommand.get(finalI)));
				pedConnection.send(finalCommand.get(i), 2000L);
			}
		}


		LOGGER.info("CMD_REQ", () -> "Display Menu", () -> Hex.toString(finalCommand.get(finalCommand.size() - 1)));
		// Only the last frame's reply is awaited, for 60000 ms unless a positive timeout is given.
		byte[] response = pedConnection.sendRecieve(timeout > 0 ? timeout : 60000L, finalCommand.get(finalCommand.size() - 1), "", true);

		// With no reply, abortCommand is sent and menuResult comes back exactly as passed in.
		if (response == null || response.length == 0) {
			VipaStaticCommands.abortCommand(pedConnection, 3);
		} else {
			LOGGER.info("CMD_RES", () -> "Display Menu", () -> Hex.toString(response));
			parseResponseMap = commandResponseParser.parseResponse(response);
			parseResponse = Hex.toString(response);
			// Success needs both 9000 in the hex text and a DFA202 entry in the parsed map. If
			// either is missing, the command is aborted and the ERRORCODE entry is looked up.
			if (!parseResponse.contains("9000") || parseResponseMap.get("DFA202") == null) {

				VipaStaticCommands.abortCommand(pedConnection, 3);
				responseStaus = parseResponseMap.get("ERRORCODE");

				// ErrorCodeTags is scanned for a code equal to the reply's ERRORCODE. If none
				// matches, or the entry is absent, menuResult keeps its incoming values, including
				// its success flag.
				for (ErrorCodeTags errorCode : ErrorCodeTags.values()) {

					if (errorCode.getCode().equals(responseStaus)) {

						menuResult.setResponseCodeDescription(errorCode.getValue());
						menuResult.setResponseCode(errorCode.getCode());
						menuResult.setSuccessful(false);
					}
				}

				return menuResult;

			} else {

				result = parseResponseMap.get("DFA202");
				// DFA202 holds the selection as hex text, and it is decoded to a string for
				// setValue.
				result = Hex.hexToString(result);
				menuResult.setResponseCode("9000");
				menuResult.setValue(result);
				menuResult.setSuccessful(true);
				menuResult.setResponseCodeDescription("Successsful Response");

			}
		}

		return menuResult;
	}

	/**
	 * @return true if SRED is enabled on the device.
	 */
	public boolean isSredEnable() {

		boolean isSredEnable = false;
		// The frame is 01 00 04 DD 20 00 00 plus the LRC. The answer is true only if DFDB0E
		// appears anywhere in the reply's hex text, the same test parseResetDeviceResponse applies
		// to reset replies.
		byte[] command = new byte[7];

		command[0] = 0x01;
		command[2] = 0x04;
		command[3] = (byte) 0xDD;
		command[4] = 0x20;

		byte[] updateLrc = { Hex.calculateLrc(command) };
		byte[] finalCommand = Hex.append(command, updateLrc);
		LOGGER.info("CMD_REQ", () -> "SRed Status", () -> Hex.toString(finalCommand));

		byte[] response = pedConnection.sendRecieve(5000, finalCommand, "", true);
		if (response != null && response.length != 0) {

			LOGGER.info("CMD_RES", () -> "SRed Status", () -> Hex.toString(response));

			String parseResponse = Hex.toString(response);
			if (parseResponse.contains("DFDB0E")) {
				isSredEnable = true;
			}
		}

		return isSredEnable;
	}


	/**
	 * Enables or disables the keyboard.
	 * 
	 * @param keyBoardStatus
	 */
	public void keyBoardStatus(KeyBoardStatus keyBoardStatus) {

		String command;

		// The two frames differ only in the byte after D061: 01 enables, 00 disables, and any
		// other value falls back to disable.
		switch (keyBoardStatus) {
		case ENABLE:
			command = "010004D0610100";
			break;
		case DISABLE:
			command = "010004D0610000";
			break;
		default:
			command = "010004D0610000";
		}

		byte[] finalCommand = Hex.prepareCmdWithLrc(Hex.fromString(command));
		LOGGER.info("CMD_REQ", () -> "Get Keyboard Status", () -> Hex.toString(finalCommand));

		byte[] response = pedConnection.sendRecieve(5000, finalCommand, "", true);
		if (response != null && response.length != 0) {

			LOGGER.info("CMD_RES", () -> "Get Keyboard Status", () -> Hex.toString(response));

			// The reply is parsed but the map is discarded and nothing is returned, so the caller
			// cannot tell whether the device accepted the change.
			commandResponseParser.parseResponse(response);
		}

	}

	/**
	 * @param timeOut
	 * @return response of resData.
	 */
	public byte[] readPortData(long timeOut) {

		byte[] confirmationResponse = null;
		// Returns whatever receive gives within timeOut unchanged, so a null or empty array passes
		// through to the caller.
		confirmationResponse = pedConnection.receive(timeOut);
		if (confirmationResponse != null && confirmationResponse.length > 0) {
			return confirmationResponse;
		}

		return confirmationResponse;
	}



	/**
	 * @param langCode
	 * 
	 * @return Response.
	 */
	public byte[] selectLanguage(String langCode) {

		StringBuilder commandString = new StringBuilder();

		// The language code becomes a DFA222 tag/value entry with D2 D0 01 01 fields and is sized
		// twice like displayMessages. The raw reply, or null, is returned after a 2000 ms wait
		// without any status check.
		CommandPreparationUtility.addTagLengthAndValue("DFA222", Hex.stringToHex(langCode), commandString);
		CommandPreparationUtility.computeDataLength(commandString);
		CommandPreparationUtility.addAdditionalFields(commandString, "D2", "D0", "01", "01");
		CommandPreparationUtility.computeDataLength(commandString);
		CommandPreparationUtility.appendPrologue(commandString);

		byte[] command = CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(commandString.toString()));
		LOGGER.info("CMD_REQ", () -> "Select Language", () -> Hex.toString(command));

		byte[] response = pedConnection.sendRecieve(2000, command, "", true);
		if (response != null) {

			LOGGER.info("CMD_RES", () -> "Select Language", () -> Hex.toString(response));

		}

		return response;

	}


	/**
	 * @param datetime date and time to set on the device
	 * 
	 * @return true if the device accepted the date and time
	 */
	public boolean setDateTimeOnPinPed(Date datetime) {

		// The date is formatted as 14 digits in the JVM's default time zone and sent as hex text
		// under an empty tag.
		SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");
		StringBuilder commandString = new StringBuilder();
		CommandPreparationUtility.addTagLengthAndValue("", Hex.stringToHex(ft.format(datetime)), commandString);
		CommandPreparationUtility.addAdditionalFields(commandString, "DD", "10", "00", "00");
		// Unlike displayMessages and selectLanguage, computeDataLength runs only once here, after
		// the DD 10 00 00 fields are added.
		CommandPreparationUtility.computeDataLength(commandString);
		CommandPreparationUtility.appendPrologue(commandString);

		byte[] finalCommand = CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(commandString.toString()));
		LOGGER.info("CMD_REQ", () -> "Set Date and Time", () -> Hex.toString(finalCommand));

		byte[] response = pedConnection.sendRecieve(5000, finalCommand, "", true);

		if (response != null && response.length != 0) {

			LOGGER.info("CMD_RES", () -> "Set Date and Time", () -> Hex.toString(response));
			return Hex.toString(response).contains("9000");
		} else {
			return false;
		}
	}

	/**
	 * @param pedConnection
	 */
	private boolean retryConnection(PedConnection pedConnection, long timeout) {

		long endTime;

		long startTime = System.currentTimeMillis();
		// Each failed open is followed by closeConnection and a 300 ms pause. The elapsed time is
		// checked only after an attempt, so at least one open is tried. The method returns false
		// once the elapsed time reaches the timeout, or 80000 ms when the timeout is not positive.
		while (pedConnection.openConnection() != true) {
			pedConnection.closeConnection();
			endTime = System.currentTimeMillis();
			if ((endTime - startTime) >= (timeout > 0 ? timeout : 80000L)) {
				return false;
			}

			KernelUtility.delay(300);
		}
		return true;
	}

	/**
	 * It is used to get Battery Status of PED device.
	 * 
	 * @param pedConnection
	 * @return BatteryStatus
	 */
	public BatteryStatus getBatteryStatus(PedConnection pedConnection) {

		// The frame is 01 00 04 D0 62 02 00 before the LRC.
		byte[] command = new byte[7];
		command[0] = 0x01;
		command[2] = (byte) 0x04;
		command[3] = (byte) 0xD0;
		command[4] = 0x62;
		command[5] = 0x02;

		byte[] finalComand = Hex.prepareCmdWithLrc(command);

		LOGGER.info("CMD_REQ", () -> "Get Battery Status ", () -> Hex.toString(finalComand));

		final byte[] resByte = pedConnection.sendRecieve(5000, finalComand, "", true);
		LOGGER.info("CMD_RES", () -> "Get Battery Status ", () -> Hex.toString(resByte));

		if (resByte != null && resByte.length > 0) {

			if (Hex.toString(resByte).contains("9000") && Hex.toString(resByte).contains("DFA209")) {
				// The status value starts 8 hex characters after DFA209: 6 for the tag and 2 for
				// its length byte. The next 4 characters are mapped, so DFA209020100 yields 0100,
				// which gives CHARGING.
				int typeIndex = Hex.toString(resByte).indexOf("DFA209") + 8;

				return populateFinalRepsonse(Hex.toString(resByte).substring(typeIndex, typeIndex + 4));
			}

		}
		// A missing reply, an absent 9000 or an absent DFA209 tag all end here.
		return BatteryStatus.UNSUCCESSFUL_RESPONSE;

	}



	/**
	 * Uploads the file unless a file with the same checksum is already present.
	 * 
	 * @param filePath
	 * @param fileData
	 * @param safelyUpload upload to a temporary file first and rename it after the checksum matches
	 * @param pedConnection
	 * @return true if the file is present on the device
	 */
	public static boolean loadFile(String filePath, byte[] fileData, boolean safelyUpload, PedConnection pedConnection) {

		boolean isFileInjected;
		BinaryStatusCommand binaryStatusCommand = new BinaryStatusCommand(pedConnection);

		// md5Hex gives lowercase hex, so the comparison ignores case. A null device checksum
		// compares false and the upload goes ahead.
		if (DigestUtils.md5Hex(fileData).equalsIgnoreCase(binaryStatusCommand.getBinaryStatus(filePath).getChecksum())) {
			LOGGER.info("FILE_EXISTS", () -> DigestUtils.md5Hex(fileData));
			return true;
		}

		// The safe path writes to filePath + .tmp and compares the device's checksum of that
		// temporary file with the data. Only on a match does it call renameCopyBinary to move it
		// to filePath. On a mismatch it returns false, and nothing in this method removes the
		// temporary file.
		if (safelyUpload) {
			final String tempFile = filePath + ".tmp";
			isFileInjected = VipaCommands.truncateAndSelectFile(tempFile, pedConnection);
			if(!isFileInjected){
				LOGGER.error("SELECT_FILE_FAILED", () -> tempFile);
				return false;
			}
			isFileInjected = VipaCommands.updateFile(fileData, 0, pedConnection);
			if(!isFileInjected){
				LOGGER.error("UPDATE_FILE_FAILED", () -> tempFile);
				return false;
			}
			if (DigestUtils.md5Hex(fileData).equalsIgnoreCase(binaryStatusCommand.getBinaryStatus(tempFile).getChecksum())) {
				LOGGER.info("FILE_UPLOAD_SUCCESS", () -> tempFile);
				RenameCopyBinaryCommand renameCopyBinaryCommand = new RenameCopyBinaryCommand(pedConnection);
				return renameCopyBinaryCommand.renameCopyBinary(tempFile, filePath);
			}
			return false;

		} else {
			// The direct path writes over filePath and reports success from the write replies
			// alone, with no checksum read back.
			isFileInjected = VipaCommands.truncateAndSelectFile(filePath, pedConnection);
			if(!isFileInjected){
				LOGGER.error("SELECT_FILE_FAILED", () -> filePath);
				return false;
			}
			isFileInjected = VipaCommands.updateFile(fileData, 0, pedConnection);
			if(!isFileInjected){
				LOGGER.error("UPDATE_FILE_FAILED", () -> filePath);
				return false;
			}
			return true;
		}
	}


	private BatteryStatus populateFinalRepsonse(String response) {
		// Receives the 4 hex characters after the DFA209 length byte; codes not listed give
		// UNSUCCESSFUL_RESPONSE.
		switch (response) {
		case "0000":
			return BatteryStatus.COMM_ERROR;
		case "0100":
			return BatteryStatus.CHARGING;
		case "0001":
			return BatteryStatus.WARNING_LEVEL;
		case "00FF":
			return BatteryStatus.FULL;
		default:
			return BatteryStatus.UNSUCCESSFUL_RESPONSE;
		}

	}

	/**
	 * Reads firmware version, PTID, serial number, SRED status and device type from the reset response.
	 * 
	 * @param response 
	 * @param parseResponseMap 
	 * @param resetDevice
	 * @return the filled reset object
	 */
	private ResetDevice parseResetDeviceResponse(byte[] response, Map<String, String> parseResponseMap, ResetDevice resetDevice) {
		String parseResponse;
		if (response != null && response.length != 0) {
			// Every search runs on the reply's hex text and takes the first occurrence of its
			// marker.
			parseResponse = Hex.toString(response);
			if (parseResponse.contains("0752454C45415345")) {
				int firmwareVersionIndex = parseResponse.indexOf("0752454C45415345");

				// The value begins 22 characters after the marker's start: 16 for the marker, 4
				// skipped, and 2 for the length byte. The length counts bytes, so it is doubled to
				// get hex characters. A length of 0A takes the next 20 characters and yields 10
				// characters of version text.
				int valueIndex = firmwareVersionIndex + 16 + 6;
				String tagDataLength = parseResponse.substring(firmwareVersionIndex + 16 + 4, firmwareVersionIndex + 16 + 6);
				int tagDataLenInt = Hex.hexToDecimal(tagDataLength);
				tagDataLenInt *= 2;
				String hexData = parseResponse.substring(valueIndex, (valueIndex + tagDataLenInt));
				resetDevice.setFirmwareVersion(new String(Hex.fromString(hexData)));
			}

			// The PTID comes from the parser's map rather than a text search, and it is set only
			// when non-empty.
			String verifonePtid = parseResponseMap.get("9F1C");
			if (verifonePtid != null && !verifonePtid.equals(""))
				resetDevice.setVerifonePtid(new String(Hex.fromString(verifonePtid)));

			if (parseResponse.contains("9F1E")) {
				int serialNumberIndex = parseResponse.indexOf("9F1E");
				// The 4-character tag 9F1E is followed by a one-byte length at +4 and the value at
				// +6; DF0D below uses the same layout.
				int valueIndex = serialNumberIndex + 4 + 2;
				String tagDataLength = parseResponse.substring(serialNumberIndex + 4, serialNumberIndex + 6);
				int tagDataLenInt = Hex.hexToDecimal(tagDataLength);
				tagDataLenInt *= 2;
				String hexSerialNumber = parseResponse.substring(valueIndex, (valueIndex + tagDataLenInt));
				resetDevice.setSerialNumber(new String(Hex.fromString(hexSerialNumber)));

			}

			if (parseResponse.contains("DFDB0E")) {
				resetDevice.setSredEnable(true);
			}

			if (parseResponse.contains("DF0D")) {
				int deviceTypeIndexx = parseResponse.indexOf("DF0D");
				String tagDataLength = parseResponse.substring(deviceTypeIndexx + 4, deviceTypeIndexx + 6);
				int tagDataLenInt = Hex.hexToDecimal(tagDataLength);
				tagDataLenInt *= 2;
				String tagData = parseResponse.substring(deviceTypeIndexx + 6, deviceTypeIndexx + 6 + tagDataLenInt);
				resetDevice.setDeviceType((new String(Hex.fromString(tagData))));
			}

		}

		return resetDevice;

	}
}
