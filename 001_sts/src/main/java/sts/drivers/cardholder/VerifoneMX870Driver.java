/*
 * Driver for a serial pin pad that wraps each APDU in an STX, payload, ETX, LRC frame, resends it
 * until the device ACKs, then collects the reply and ACKs or NAKs it after checking its LRC.
 * protocolLayer maps each APDU to a code through the translator. Some codes are answered locally,
 * display and menu commands are re-encoded from ISO-8859 text to UTF-8, and the rest go straight
 * to transportLayer. syncCommsInProgress is shared between the synchronous exchange and isNotify,
 * which starts a reader thread (run) for unsolicited frames only when no exchange holds it. Track
 * 2 data comes from a background read command whose successful reply is cached and later parsed by
 * getTrack.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;

import sts.common.STSEvent;
import sts.common.STSEventListener;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

public class VerifoneMX870Driver extends STSSerialSmartHybridPinPadReader implements Runnable {

	private static final String version = "Verifone Pin Pad Reader MX870 1.10 17/10/2006";
	public String getVersion()
	{
		return version;
	}

	// General constants
	private static final int LINKLEVELTIMEOUT  = 2000;  	//timeout in ms for the link level
	/**
	 * After a frame that looks complete, receiveMessage reads once more for up to this many ms
	 * before it ACKs or NAKs. Bytes that arrive in that window are joined to the buffer and the
	 * frame is parsed again.
	 */
	private static final int WAITFORMORETIMEOUT = 50;		// if in doubt about whether there might be more data within the current message
	/**
	 * Number of framed sends sendMessage makes while waiting for an ACK before it writes EOT and
	 * gives up.
	 */
	private static final int SENDATTEMPTS = 3;

	private static final int STRT = 0;
	private static final int DATA = 1;

	/**
	 * Framing and link-control bytes. STX and ETX bound a frame, and ACK, NAK, ENQ and EOT also
	 * make isNotify treat incoming bytes as pin pad traffic.
	 */
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final byte EOT = 0x04;
	private static final byte ENQ = 0x05;
	private static final byte ACK = 0x06;
	private static final byte NAK = 0x15;

	private static final byte[] NO_DATA = new byte[0];
	private static final byte[] EOT_DATA = {EOT};
	private static final byte[] ENQ_DATA = {ENQ};
	private static final byte[] ACK_DATA = {ACK};
	private static final byte[] NAK_DATA = {NAK};
	/**
	 * Sent by sendCancelCommand to clear a pending command on the pin pad, for a PIN bypass or a
	 * customer action that got no response.
	 */
	private static final byte[] CANCEL = {(byte)0xFF, (byte)0x0B, (byte)0x00, (byte)0x00, (byte)0x00};

	/**
	 * Set by interruptTransportLayer() and cleared by the next synchronous receiveMessage pass
	 * that reads nothing; that pass then returns NO_DATA.
	 */
	boolean interruptTransportLayer = false;
	/**
	 * True while transportLayer is exchanging, and also from isNotify until the async
	 * receiveMessage finishes. The finally blocks in transportLayer and in the async
	 * receiveMessage reset it.
	 */
	private boolean syncCommsInProgress = false;
	/**
	 * Copy of the bytes that made isNotify start the reader thread; run logs it.
	 */
	private byte[] asyncData = new byte[0];

	private STSAPDUTranslator translator = new STSAPDUTranslator();

	/**
	 * Set by card transaction codes 301, 302 and 306 and cleared by codes 10 and 11. While it is
	 * set, the next transaction command pauses and shows message 26 before message 25.
	 */
	private boolean sameTransaction = false;

	/**
	 *	Constructor of the class
	 */
	public VerifoneMX870Driver()
	{
	}

	/**
	 * Returns the pin pad reply, a local status word, or an error response. Every exception is
	 * turned into an STSCardReaderException response rather than thrown.
	 */
	protected byte[] protocolLayer(byte[] APDUSerialMessage, int timeout)
	{

		byte[] APDUToSend=null;
	
		try
		{
			// With state false nothing is sent and the general serial port error is returned.
			if (!state)
			{
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			}

			int APDUCode;

			try
			{
				// If translation fails, the exception's own error response goes back to the caller
				// unchanged.
				APDUCode = translator.translateAPDU(APDUSerialMessage);
			}
			catch (STSCardReaderException e)
			{
				return e.getErrorResponse();
			}

			switch (APDUCode)
			{
				// These codes end the current transaction grouping, so the next 301, 302 or 306
				// shows only message 25 and does not pause.
				case 10:
				case 11:
					sameTransaction = false;
					APDUToSend = APDUSerialMessage;
					break;

				case 13:
				case 19:
					// answered locally without going to the pin pad
					return STSSerialPortConstants.RESP_OK;

				// The cached background track is dropped before these commands go out, so a later
				// getTrack cannot return data read before them.
				case 25:
				case 27:
					deleteBackgroundMsr();
					APDUToSend = APDUSerialMessage;
					break;

				// Display text in an ISO-8859 code table is rewritten as UTF-8 before sending.
				case 32:
					return displayStringCodeTable(APDUSerialMessage, timeout);

				case 301:
				case 302:
				case 306:
					if (sameTransaction) // 2nd etc transaction
					{
						// crude way to fit with design of pin pad driver
						// ensure message gets flushed through on pin pad before changing it with the following message
						try
						{
							Thread.sleep(LINKLEVELTIMEOUT);
						}
						catch(Exception e2) {}

						// Runs only after the LINKLEVELTIMEOUT pause, so message 26 replaces a
						// message the pin pad has had time to show.
						displayMessage(26);
					}
					displayMessage(25);
					sameTransaction = true;

					APDUToSend = APDUSerialMessage;
					break;

				// Menu selection text is re-encoded and sent as a customer action, so a
				// no-response result triggers a cancel.
				case 308:
					return executeMenuSelectionAPDU(APDUSerialMessage, timeout);

				default:
					APDUToSend = APDUSerialMessage;
					break;
			}

			// Every case that breaks out of the switch sends the APDU, possibly unchanged, through
			// the framed link.
			return transportLayer(APDUToSend, timeout);

		} 
		catch (Exception e)
		{
			debugTime("[VerifoneMX870Driver-protocolLayer] Exception :" + e.toString() + "\n");
			return (new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}

	// Sends through a message and returns back the result from the pinpad
	// ensures synchronisation of messages to and from pin pad
	public synchronized byte[] transportLayer(byte[] APDUToSend, int timeout, boolean customerActionCommand) {

		// Only the final two bytes of this result are compared with SERIAL_PORT_NOT_RESPONDING to
		// decide whether to cancel.
		byte[] originalResponse = transportLayer(APDUToSend, timeout);

		// a customerActionCommand that ends with SERIAL_PORT_NOT_RESPONDING is cancelled
		// so that the MX870 clears the pending command
		if (customerActionCommand
			&& originalResponse != null
			&& originalResponse.length >= 2
			&& originalResponse[originalResponse.length-2] == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[0]
			&& originalResponse[originalResponse.length-1] == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[1])
		{
			debugTime("[VerifoneMX870Driver-transportLayer] CustomerActionCommand received SERIAL_PORT_NOT_RESPONDING, cancelling their command\n");
			try
			{
				// The cancel reply replaces the original result. A cancel that fails with
				// STSCardReaderException returns that exception's status, and any other failure
				// falls back to the original response.
				return sendCancelCommand(timeout);
			}
			catch (STSCardReaderException e)
			{
				debugTime("[VerifoneMX870Driver-transportLayer] Cancel command failed " + e.getMessage() + "\n");
				return e.getErrorResponse();
			}
			catch (Exception e)
			{
				debugTime("[VerifoneMX870Driver-transportLayer] Cancel command failed " + e.getMessage() + "\n");
				return originalResponse;
			}
		}

		return originalResponse;
	}

	// Sends through a message and returns back the result from the pinpad
	// ensures synchronisation of messages to and from pin pad
	public synchronized byte[] transportLayer(byte[] APDUToSend, int timeout)
	{
		try
		{
			debugBytes("[VerifoneMX870Driver-transportLayer] timeout:" +timeout+ " entered with:", APDUToSend, true);

			byte[] response;

			// Set before any I/O so isNotify, seeing reply bytes arrive during this exchange, does
			// not start a competing reader thread; the outer finally clears it on every exit.
			syncCommsInProgress = true;

			try
			{
				byte[] additionalData;
				// sendMessage gives back the bytes that followed the ACK. It gives null if no ACK
				// came after SENDATTEMPTS tries or if the port threw.
				if ((additionalData = sendMessage(APDUToSend)) == null)
				{
					debugTime("[VerifoneMX870Driver-transportLayer] SERIAL_PORT_NOT_RESPONDING\n");
					response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
					return response;
				}

				// receiveMessage returns null when the deadline passes with an incomplete frame,
				// on a NAK in async mode, or on an exception. It returns an empty array when
				// nothing arrived at all or the read was interrupted.
				if ((response = receiveMessage(additionalData, timeout, false)) == null)
				{
					debugTime("[VerifoneMX870Driver-transportLayer] NULL - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
					response = STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
					return response;
				}

				// if PIN cancelled or bypass
				if (response.length == 0 && terminal.pinVerification.getPinCancelControl() != 0)
				{
					debugTime("[VerifoneMX870Driver-transportLayer] PIN Bypass - sending cancel command\n");
					response = sendCancelCommand(timeout);
				}
				else if (response.length == 0)
				{
					debugTime("[VerifoneMX870Driver-transportLayer] NO DATA - SERIAL_PORT_NOT_RESPONDING\n");
					response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
					return response;
				}
				else if (response.length < 2)	// so we know response length must be 2 or more
				{
					debugTime("[VerifoneMX870Driver-transportLayer] SHORT DATA - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
					response = STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
					return response;
				}
				else
				{
					debugBytes("[VerifoneMX870Driver-transportLayer] timeout:" +timeout+ " exit with:", response, true);
				}

				return response;
			}
			catch (Exception e)
			{
				debugTime("[VerifoneMX870Driver-transportLayer] Exception:"+e.toString() + "\n");
				return (new STSCardReaderException(e.toString()).getErrorResponse());
			}
			catch (Error e)
			{
				debugTime("[VerifoneMX870Driver-transportLayer] Error:"+e.toString() + "\n");
				return (new STSCardReaderException(e.toString()).getErrorResponse());
			}
		}

		finally
		{
			syncCommsInProgress = false;
		}
	}

	/**
	 * Unlike transportLayer, failures here are thrown as STSCardReaderException carrying the
	 * status bytes, and callers turn them into responses.
	 */
	private byte[] sendCancelCommand(int timeout) throws javax.comm.UnsupportedCommOperationException, java.io.IOException, STSCardReaderException
	{
		// send the cancel and receive response else throw an exception explaining why not
		byte[] additionalData;
		if ((additionalData = sendMessage(CANCEL)) == null)
		{
			debugTime("[VerifoneMX870Driver-transportLayer] CANCEL - SERIAL_PORT_NOT_RESPONDING\n");
			throw new STSCardReaderException(STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING);
		}

		byte[] response;
		if ((response = receiveMessage(additionalData, timeout, false)) == null)
		{
			debugTime("[VerifoneMX870Driver-transportLayer] CANCEL - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
			throw new STSCardReaderException(STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR);
		}

		return response;
	}

	// sends message and returns any received data
	private byte[] sendMessage(byte[] APDUToSend) throws javax.comm.UnsupportedCommOperationException, java.io.IOException
	{
		try
		{
			debugBytes("[VerifoneMX870Driver-sendMessage] entered with:", APDUToSend);

			// Frame layout is STX, payload, ETX, LRC, so it is three bytes longer than the APDU.
			// The LRC starts as ETX and is XORed with every payload byte; for payload 01 02 the
			// frame is 02 01 02 03 00.
			byte[] txdata = new byte[APDUToSend.length+3];
			txdata[0] = STX;
			txdata[txdata.length-2] = ETX;
			int lrcIndex = txdata.length - 1;
			txdata[lrcIndex] = ETX;

			int iy = 1;
			for(int ix=0;ix<APDUToSend.length;ix++)
			{
				txdata[iy] = APDUToSend[ix];
				txdata[lrcIndex] ^= txdata[iy++];
			}

			int sendAttempts;

			for (sendAttempts = 0; sendAttempts < SENDATTEMPTS; sendAttempts++)
			{

				debugBytes("[VerifoneMX870Driver-sendMessage] send attempt:"+(sendAttempts+1)+" timeout:"+LINKLEVELTIMEOUT+" sending:", txdata);
				// Each attempt writes the whole frame and reads whatever arrives within
				// LINKLEVELTIMEOUT.
				byte[] rxdata = port.physicalLayer(txdata, LINKLEVELTIMEOUT);
				debugBytes("[VerifoneMX870Driver-sendMessage] received:", rxdata);

				// check for ACK
				int ix = rxdata.length - 1;
				for (; ix >= 0; ix--)
				{
					if (rxdata[ix] == ACK)
					{
						break;
					}
				}

				if (ix >= 0)
				{
					// got ACK so process any subsequent data
					byte[] additionalData = new byte[(rxdata.length - ix) - 1];
					System.arraycopy(rxdata, ix+1, additionalData, 0, additionalData.length);
					debugBytes("[VerifoneMX870Driver-sendMessage] returning additional data:", additionalData);
					return additionalData;
				}
			}

			// After the final failed attempt EOT is written without waiting for a reply, and null
			// is returned below.
			debugBytes("[VerifoneMX870Driver-sendMessage] timeout:"+LINKLEVELTIMEOUT+" send attempts exceeded: sent EOT", EOT_DATA);
			port.physicalLayerWriteOnly(EOT_DATA, 0);
		}
		catch (Exception e)
		{
			debugTime("[VerifoneMX870Driver-sendMessage] Exception: "+e.toString() + "\n");
		}
		catch (Error er)
		{
			debugTime("[VerifoneMX870Driver-sendMessage] Error: "+er.toString() + "\n");
		}

		debugTime("[VerifoneMX870Driver-sendMessage] returning null\n");
		return null;
	}

	// receives complete messages return them or null
	private synchronized byte[] receiveMessage(byte[] additionalData, int timeout, boolean async) throws javax.comm.UnsupportedCommOperationException, java.io.IOException
	{
		// A null argument is treated as no bytes carried over from the ACK.
		byte[] rxdata = (additionalData == null)?NO_DATA:additionalData;

		try
		{
			// When bytes arrived together with the ACK, the first pass parses them without reading
			// the port.
			boolean skip = rxdata.length != 0;

			// Single deadline for the whole receive. remainingTimeout is recomputed after every
			// read and can drop to zero or below.
			long expiryTime = System.currentTimeMillis() + timeout;
			int remainingTimeout = timeout;
			byte[] newrxdata = NO_DATA;
			// Two-step state. A parsed frame is not acted on at once; the loop first reads again
			// for WAITFORMORETIMEOUT ms. If that read is empty the frame is ACKed or NAKed; if
			// more bytes come, the state is cleared and the longer buffer is parsed again.
			boolean primeACKNAK = false;

			debugBytes("[VerifoneMX870Driver-receiveMessage] timeout:"+timeout+" entered with", rxdata);

			for (int receiveAttempts = 1;; receiveAttempts++)
			{
				if (System.currentTimeMillis() > expiryTime)
				{
					debugBytes("[VerifoneMX870Driver-receiveMessage] timeout expired: data so far", rxdata);
					break;
				}

				if (skip)
				{
					// data already received with the ACK is parsed first
					skip = false;
					// Keeps the logged attempt counter from counting the pass that only parses
					// carried-over bytes.
					receiveAttempts--;
				}
				else
				{
					debugBytes("[VerifoneMX870Driver-receiveMessage] receive attempt:"+receiveAttempts+" timeout:"+remainingTimeout+" data so far", rxdata);

					newrxdata = port.physicalLayerAdvanced(NO_DATA, remainingTimeout, false, false);

					remainingTimeout = (int)(expiryTime - System.currentTimeMillis());

					debugBytes("[VerifoneMX870Driver-receiveMessage] new received", newrxdata);

					// New bytes are appended, so a frame split across several reads is parsed as a
					// whole.
					byte[] temp = rxdata;
					rxdata = new byte[rxdata.length + newrxdata.length];
					System.arraycopy(temp, 0, rxdata, 0, temp.length);
					System.arraycopy(newrxdata, 0, rxdata, temp.length, newrxdata.length);

					debugBytes("[VerifoneMX870Driver-receiveMessage] data so far now", rxdata);

					if (newrxdata.length == 0)
					{
						// Only synchronous reads honour an interrupt. Clearing the flag here means
						// one call to interruptTransportLayer ends one read.
						if (!async && interruptTransportLayer)
						{
							interruptTransportLayer = false;
							debugBytes("[VerifoneMX870Driver-receiveMessage] interrupted: returning NO_DATA: received", rxdata);
							return NO_DATA;
						}

						if (primeACKNAK)
						{
							debugBytes("[VerifoneMX870Driver-receiveMessage] no more data despite waiting "+WAITFORMORETIMEOUT+"ms for more: about to ACK or NAK: received", rxdata);
						}
						else
						{
							// Nothing new with time left means read again. Time up with an empty
							// buffer returns NO_DATA, and time up with partial data falls out of
							// the loop to return null.
							if (remainingTimeout > 0)
							{
								debugBytes("[VerifoneMX870Driver-receiveMessage] no data received: still some timeout remaining: received", rxdata);
								continue;
							}
							else if (rxdata.length == 0)
							{
								debugBytes("[VerifoneMX870Driver-receiveMessage] no data received: returning NO_DATA: received", rxdata);
								return NO_DATA;
							}
							else
							{
								break;
							}
						}
					}
					else
					{
						primeACKNAK = false;
					}
				}

				int stxPtr = 0;
				// The first STX is searched for among all but the last two bytes, leaving room for
				// at least ETX and LRC after it.
				for (; stxPtr < rxdata.length - 2 && rxdata[stxPtr] != STX; stxPtr++);
				// The ETX search starts one byte before the end, because the last byte of a
				// complete frame is its LRC.
				int etxPtr = rxdata.length - 2;

				if (rxdata[stxPtr] == STX)
				{
					for (; etxPtr > stxPtr && rxdata[etxPtr] != ETX;etxPtr--);
					// Two adjacent ETX bytes are read as ETX followed by an LRC equal to ETX.
					// Stepping back makes the byte after the frame end the LRC, for example in 02
					// 41 03 03 xx.
					if (etxPtr > stxPtr && rxdata[etxPtr-1] == ETX) etxPtr--;
					if (etxPtr > 0 && rxdata[etxPtr] == ETX)
					{
						// message holds the bytes strictly between STX and ETX. After the loop ix
						// points at the ETX, so the byte compared at ix+1 is the received LRC.
						byte[] message = new byte[etxPtr - stxPtr - 1];
						byte[] lrc = {ETX};
						int ix = stxPtr+1;
						for(int iy=0;iy<message.length;iy++)
						{
							message[iy] = rxdata[ix];
							lrc[0] ^= rxdata[ix++];
						}

						if (lrc[0] == rxdata[ix+1])
						{
							// Reaching here with the flag set means the extra wait brought nothing
							// new, so the frame is final and is ACKed.
							if (primeACKNAK)
							{
								primeACKNAK = false;
								debugBytes("[VerifoneMX870Driver-receiveMessage] sent ACK: received", rxdata);
								// LRC check succeeded - send ACK
								port.physicalLayerWriteOnly(ACK_DATA, 0);
								debugBytes("[VerifoneMX870Driver-receiveMessage] returning received message:", message);
								return message;
							}
							else
							{
								primeACKNAK = true;
								debugBytes("[VerifoneMX870Driver-receiveMessage] waiting "+WAITFORMORETIMEOUT+"ms for more in case false LRC: received", rxdata);
								remainingTimeout = WAITFORMORETIMEOUT;
							}
						}
						else if (primeACKNAK)
						{
							primeACKNAK = false;
							debugBytes("[VerifoneMX870Driver-receiveMessage] LRC mismatch: sent NAK: expecting", lrc);
							port.physicalLayerWriteOnly(NAK_DATA, 0);
							if (async) break;
							else rxdata = NO_DATA;
						}
						else
						{
							primeACKNAK = true;
							debugBytes("[VerifoneMX870Driver-receiveMessage] waiting "+WAITFORMORETIMEOUT+"ms for more: LRC mismatch: expecting", lrc);
							remainingTimeout = WAITFORMORETIMEOUT;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			debugTime("[VerifoneMX870Driver-receiveMessage] Exception: "+e.toString()+"\n");
		}
		catch (Error er)
		{
			debugTime("[VerifoneMX870Driver-receiveMessage] Error: "+er.toString()+"\n");
		}

		finally
		{
			// isNotify set the flag before starting the reader thread, so the async read is what
			// releases it.
			if (async)
			{
				syncCommsInProgress = false;
			}
		}

		// Reached on a deadline with an incomplete or bad frame, on an async NAK, or after an
		// exception.
		debugBytes("[VerifoneMX870Driver-receiveMessage] returning null: received", rxdata);
		return null;
	}

	//	Indicates if the store and forward message received from the port is an unsolicited message
	// or it corresponds to an asynchronous command
	public boolean isNotify(byte[] buffer, int actualLength)
	{
		// Returns true when the bytes are pin pad traffic, and also when the check itself throws.
		try
		{

			// an empty notification is handled like an instruction
			boolean instruction = actualLength <= 0;

			// Bytes count as pin pad traffic if they hold any ACK, NAK, ENQ or EOT, or an ETX with
			// at least one byte after it. 02 41 03 42 qualifies, while 02 41 03 alone does not.
			if (actualLength > 0)
				for(int ix=0;ix<actualLength;ix++)
					if ((buffer[ix] == ETX && ix+1 < actualLength) || buffer[ix] == ACK || buffer[ix] == NAK || buffer[ix] == ENQ || buffer[ix] == EOT)
					{
						instruction = true;
						break;
					}

			if (instruction)
			{

				// With no exchange running, the bytes are copied and a reader thread is started.
				// If an exchange is running no thread starts, but true is still returned.
				if (!syncCommsInProgress)
				{
					syncCommsInProgress = true;

					asyncData = new byte[actualLength];
					System.arraycopy(buffer, 0, asyncData, 0, asyncData.length);

					(new Thread(this)).start();
				}

				return true;

			}

			return false;

		}
		catch (Exception e)
		{
			debugTime("[VerifoneMX870Driver-isNotify] Exception: "+e.toString()+"\n");
		}

		return true;

	}

	//	Run method from the thread to be waiting for a notification from the MX870
	public void run()
	{
		debugBytes("[VerifoneMX870Driver-run] async data received", asyncData, true);

		try
		{
			// The thread reads from the port, not from asyncData, for up to LINKLEVELTIMEOUT. A
			// non-empty, LRC-checked frame is ACKed inside receiveMessage and then given to every
			// listener as an STSEvent with id 0.
			byte[] message = receiveMessage(null, LINKLEVELTIMEOUT, true);
			if (message != null && message.length > 0)
			{
				debugBytes("[VerifoneMX870Driver-run] async data event:", message);

				// Locking the listener vector keeps its size and elements stable while the loop
				// walks it.
				synchronized(ioEventListeners)
				{
					for(int ix=0;ix<ioEventListeners.size();ix++)
						((STSEventListener)ioEventListeners.elementAt(ix)).eventOccurred(new STSEvent(this, 0, message));
				}
			}
		}
		catch (Exception e)
		{
			debugTime("[VerifoneMX870Driver-run] Exception: "+e.toString()+"\n");
		}
	}

	public void interruptTransportLayer()
	{
		try
		{
			debugTime("[VerifoneMX870Driver-interruptTransportLayer] Interrupting transport layer");
			// The port read is interrupted first. The flag then makes the synchronous
			// receiveMessage return NO_DATA at its next empty read, which transportLayer reports
			// as not responding or follows with a cancel.
			port.interruptPhysicalLayer();
			interruptTransportLayer = true;
		}
		catch (Exception e)
		{
			debugTime("[VerifoneMX870Driver-interruptTransportLayer Exception:"+e.toString()+"\n");
		}
		catch (Error er)
		{
			debugTime("[VerifoneMX870Driver-interruptTransportLayer] Error:"+er.toString()+"\n");
		}
	}

	private static final byte[] ENABLE_BACKGROUND_MSR = new byte[]{(byte)0xFF,0x03,0x02,0x01,0x00};
	private static final byte[] READ_BACKGROUND_MSR = new byte[]{(byte)0xFF,0x03,0x02,0x02,0x00};
	/**
	 * Last 9000 reply to READ_BACKGROUND_MSR longer than 11 bytes; getTrack parses track 2 out of
	 * it, and deleteBackgroundMsr clears it.
	 */
	private byte[] backgroundMsrCache = null;
	/**
	 * Countdown of reads without a 9000 status. Once it drops below zero, the cache is cleared and
	 * the count starts again from MAXMSRCOUNT.
	 */
	private int resetBackgroundMsrCount = 0;
	private static final int MAXMSRCOUNT = 5*28;
	/**
	 * Status 8E 0C is answered by sending ENABLE_BACKGROUND_MSR and reading once more. A 9000
	 * reply refills the counter and either caches the reply or clears the cache. Because the
	 * counter starts at 0, the first failure before any success already clears the cache.
	 */
	public synchronized byte[] getBackgroundTracks(boolean clearBuffer)
	{
		if (clearBuffer)
		{
			deleteBackgroundMsr();
		}

		if (!state)
		{
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}

		if (getReadMode() == 1)
		{
			byte[] response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);

			if (response.length > 1 && response[response.length-2] == (byte)0x8E && response[response.length-1]==(byte)0x0C)
			{
				// try turning on 1st
				exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);

				// now read
				response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
			}


			if (response.length > 1 && response[response.length-2] == (byte)0x90 && response[response.length-1]==(byte)0x00)
			{
				resetBackgroundMsrCount = MAXMSRCOUNT;

				if (response.length > 11)
				{
					backgroundMsrCache = response;
				}
				else
				{
					// reset if nothing found
					deleteBackgroundMsr();
				}
			}
			else
			{
				resetBackgroundMsrCount--;
				if (resetBackgroundMsrCount < 0)
				{
					resetBackgroundMsrCount = MAXMSRCOUNT;
					deleteBackgroundMsr();
				}
			}

			return response;
		}
		else
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
	}


	public int getReadMode()
	{
		return 1;
	}

	public byte[] getTrack(int trackNo) {
		try
		{
			if (!state)
			{
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			}

			if (trackNo == 2)
			{
				if (getReadMode() == 1)
				{
					// Without insertion polling the cache is cleared and refilled by a fresh read
					// here; with polling, whatever the cache holds is used.
					if (!cardInsertionStatusPolling.isEnabled())
					{
						getBackgroundTracks(true);
					}

					// The default is a bare success; unless track data is found, it is swapped
					// below for the fixed five-byte reply.
					response = STSSerialPortConstants.RESP_OK;

					if (backgroundMsrCache != null
							&& backgroundMsrCache.length >= 11
							&& backgroundMsrCache[backgroundMsrCache.length-2] == (byte)0x90
							&& backgroundMsrCache[backgroundMsrCache.length-1]==(byte)0x00)
					{
						// Bytes 1 and 2 give the length of a first block that follows a three-byte
						// header. After it comes a block tagged 0 with a two-byte length and the
						// track data. For a cache starting 00 00 05, ix is 8; if byte 8 is 0 and
						// bytes 9 and 10 are 00 10, sixteen bytes from index 11 are returned.
						int ix = backgroundMsrCache[1]*256+backgroundMsrCache[2] + 3;
						if (ix <= backgroundMsrCache.length-7
								&& backgroundMsrCache[ix++] == 0)
						{
							int ln = backgroundMsrCache[ix++]*256+backgroundMsrCache[ix++];
							if (ix + ln <= backgroundMsrCache.length-5)
							{
								response = new byte[ln+2];
								System.arraycopy(backgroundMsrCache, ix, response, 0, response.length-2);
								// The last byte stays 0 from array creation, so the result ends in
								// 90 00.
								response[response.length-2] = (byte)0x90; // success
							}
						}
					}
				}
				else
				{
					byte[] command = new byte[9];

					command[0] = (byte)0xFF;
					command[1] = (byte)0x03;
					command[2] = (byte)0x02;
					command[3] = (byte)0x00;

					command[4] = (byte)((3) & 0xFF); // 3
					command[5] = (byte)0;
					command[6] = (byte)0;
					command[7] = (byte)trackNo;
					command[8] = (byte)0;

					response = exchangeAPDU(command, globalTimeout+(5*3*1000));

					if (response.length < 2)
					{
						return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
					}
					else if (response[response.length-2] == (byte)0x90 && response[response.length-1]==(byte)0x00)	// success
					{
						int ix = 0;

						if (response.length >= 5 && response[ix++] == (byte)0x00)
						{
							int ln = response[ix++]*256+response[ix++];
							if (ix+ln > response.length-2)
							{
								response = STSSerialPortConstants.RESP_OK;
							}
							else
							{
								byte[] temp = response;
								response = new byte[ln+2];
								System.arraycopy(temp, ix, response, 0, response.length-2);
								response[response.length-2] = (byte)0x90;
							}
						}
						else
						{
							response = STSSerialPortConstants.RESP_OK;
						}
					}
				}

				// Every track 2 read clears the cache, so a later call cannot return the same
				// swipe again.
				deleteBackgroundMsr();

				// A bare 9000 with no track data is replaced by a fixed five-byte response.
				if (response.length == 2 && response[0] == (byte)0x90 && response[1] == (byte)0x00)
				{
					byte[] noData = {0x3B, 0x3F, 0x34, (byte)0x90, 0x00};
					return noData;
				}

				return response;
			}
			else
				return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
		catch (Exception e)
		{
			// Errors also drop the cache so a failed read leaves no stale data behind.
			deleteBackgroundMsr();
			debugTime("[TrintechDriver-getTrack] Exception:" + e.getMessage() + "\n");
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	private void deleteBackgroundMsr()
	{
		backgroundMsrCache = null;
	}
	
	/**
	 * Byte 5 selects the ISO-8859 part used to decode the text in bytes 8 to length-2. The rebuilt
	 * APDU keeps bytes 0 to 7, sets byte 5 to 0 for Unicode and puts the UTF-8 text after them,
	 * ending with a zero byte. A byte 5 of 0 names the charset ISO-8859-0, which Java does not
	 * support, so an error response comes back.
	 */
	public byte [] displayStringCodeTable(byte [] command, int timeout) {
		
		try {
			debugBytes("[VerifoneMX870Driver-displayStringCodeTable] Entered with:", command, true);
			// command[0] = FF
			// command[1] = 00
			// command[2] = 08
			// command[3] = 00
			// command[4] = 00
			int codeTable = command[5] & 0xFF;
			// command[6] = 01
			// command[7] = FF
			byte [] textCodeTable = new byte[command.length-9];
			System.arraycopy(command, 8, textCodeTable, 0, textCodeTable.length);
			// command[last] = 00
			debugBytes("[VerifoneMX870Driver-displayStringCodeTable] Display text (" + codeTable + ":" , textCodeTable, true);
			String iso8859Str = new String(textCodeTable,"ISO-8859-"+codeTable);
			byte [] utf8Bytes = iso8859Str.getBytes("UTF-8");
			
			byte [] utf8EncAPDU = new byte[8 + utf8Bytes.length + 1];
			System.arraycopy(command, 0, utf8EncAPDU, 0, 8);
			System.arraycopy(utf8Bytes, 0, utf8EncAPDU, 8, utf8Bytes.length);
			
			utf8EncAPDU[5] = 0x00; // Set to unicode
			utf8EncAPDU[utf8EncAPDU.length-1] = 0x00;
			// Byte 4 counts bytes 5 to 7 plus the text and leaves out the trailing zero. A text
			// 0xE9 in table 1 becomes C3 A9, giving 2 + 3 = 5.
			utf8EncAPDU[4] = (byte)(utf8Bytes.length+3);
			
			return transportLayer(utf8EncAPDU, timeout);
		} catch (Exception e) {
			if(isDebugOn())
            {
            	debugTime("[VerifoneMX870Driver-displayStringCodeTable]" + "ERROR :" + e.getMessage() + "\n");
            	e.printStackTrace();
            }
			return (new STSCardReaderException(e.toString()).getErrorResponse());
		}

	}

	/**
	 * Input has four header bytes, then at byte 5 a code table, a length and the title text, then
	 * a prompt count, then for each prompt a code table, a length and the text. Every string is
	 * re-encoded as a 00 marker, its UTF-8 length and its UTF-8 bytes. Byte 4 becomes the payload
	 * length; title A in table 1 gives payload 00 01 41, followed by the count.
	 */
	private byte [] executeMenuSelectionAPDU(byte [] command, int timeout) {
		
		try {
			
			debugBytes("[VerifoneMX870Driver-displayStringCodeTable] Entered with:", command, true);
			
			ByteArrayOutputStream payload = new ByteArrayOutputStream(command.length);
			int codeTable = command[5];
			// A code table byte of 0x80 or above is negative as a Java byte and falls back to
			// ISO-8859-1.
			if (codeTable < 0) {
                codeTable = 1;
            }
			int length = command[6] & 0xFF;
			byte [] utf8bytes = new String(command,7,length,"ISO-8859-"+codeTable).getBytes("UTF-8");
			
			payload.write(0x00); // -> UTF-8 text
			payload.write(utf8bytes.length);
			payload.write(utf8bytes);
			
			int promptCount = command[7+length];
			payload.write(promptCount);
			
			// Prompts are read until the last input byte, which is not copied; each step moves
			// past the table byte, the length byte and the text.
			for(int offset = 7+length+1 ; offset < command.length -1; ) {
				codeTable = command[offset] & 0xFF;
				if (codeTable < 0) {
                    codeTable = 1;
                }
				length = command[offset+1];
				utf8bytes = new String(command,offset+2,length,"ISO-8859-"+codeTable).getBytes("UTF-8");
				payload.write(0x00); // UTF-8 encoding
				payload.write(utf8bytes.length);
				payload.write(utf8bytes);
				offset += 2 + length;
			}
			
			byte [] payloadBytes = payload.toByteArray();
			
			byte [] newCommand = new byte[5+payloadBytes.length];
			System.arraycopy(command, 0, newCommand, 0, 4);
			newCommand[4] = (byte)payloadBytes.length;
			System.arraycopy(payloadBytes, 0, newCommand, 5, payloadBytes.length);
			
			// Sent as a customer action, so a reply of SERIAL_PORT_NOT_RESPONDING leads to CANCEL
			// being sent to the pin pad.
			return transportLayer(newCommand, timeout, true);
		} catch (Exception e) {
			if(isDebugOn())
            {
            	debugTime("[VerifoneMX870Driver-displayStringCodeTable]" + "ERROR :" + e.getMessage() + "\n");
            	e.printStackTrace();
            }
			return (new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}


}
