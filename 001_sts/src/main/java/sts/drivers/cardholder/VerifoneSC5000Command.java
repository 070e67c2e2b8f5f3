package sts.drivers.cardholder;

import sts.common.CRC16;

/**
 * Represents a command from the host to the pin pad on the way in.
 */
public class VerifoneSC5000Command {
  /** Marker byte that prefixes a command with an explicit transport layer mode */
  public static final int TRANSPORT_LAYER_SPECIAL = 0x2a; // asterisk
  /** APDU transport layer mode */
  public static final int APDU_MODE = 'A';
  /** OMNI transport layer mode */
  public static final int OMNI_MODE = 'O';
  /** Download mode */
  public static final int DOWNLOAD_MODE = 'D';

  /** Mode of a command whose transport layer mode is not recognised */
  private static final int INVALID_MODE = -1;
  private DriverLogger log;

  /**
   * Pattern entry that matches any byte at that position.
   */
  private static final int ANY = -1;
  /**
   * Pattern entry that ends a match and accepts whatever bytes follow, including none.
   */
  private static final int REMAINING_BYTES = -2;

  /** APDU mode command that switches the PIN pad to download mode */
  private static final int[] APDU_SWITCH_TO_DOWNLOAD = {
    0x52, 0x51, 0x53, 0x57, 0x00, 0x00, 0x01, 0x01, ANY, ANY
  };

  /** Download mode command that switches the PIN pad to OMNI mode */
  private static final int[] DOWNLOAD_SWITCH_TO_OMNI = {
    ANY, 0x44, 0x30, 0x30, REMAINING_BYTES
  };

  /** Download mode command that switches the PIN pad to APDU mode */
  private static final int[] DOWNLOAD_SWITCH_TO_APDU = {
    ANY, 0x50, 0x30, 0x30, REMAINING_BYTES
  };

  /** OMNI mode command that switches the PIN pad to download mode */
  private static final int[] OMNI_SWITCH_TO_DOWNLOAD = {
    0x04
  };

  private byte[] command;
  private int commandMode;
  private int responseMode;
  private int futureMode;
  private boolean requiresACK;
  private boolean explicitMode;
  /** Only used in APDU mode */
  CRC16 crcGen = new CRC16(0xA001);

  /**
   * Constructor, takes the approximate data to be sent to the ST.  Log is
   * used for debugging and ML debugging, you need to supply it.
   */
  public VerifoneSC5000Command(byte[] data, DriverLogger log) {
    this.log=log;
    // Phase 1, work out the basics assuming it doesn't change modes
    if (data.length<2 || (data[0]&0xff) != TRANSPORT_LAYER_SPECIAL) {
      // Transport layer not specified so default to APDU mode
      explicitMode = false;
      // With no explicit marker the whole input, even a single byte or an empty array, is treated
      // as an APDU body.
      commandMode = APDU_MODE;
      // Modify the command if we know how
      switch (commandMode) {
        case APDU_MODE:
          // Two bytes are added for the CRC, computed over the original data and stored high byte
          // first.
          command = new byte[data.length+2];
          System.arraycopy(data, 0, command, 0, data.length);
          crcGen.reset();
          crcGen.update(command, 0, command.length-2);
          long result = crcGen.getValue();
          command[command.length-2] = (byte)(((result >> 8) & 0xff));
          command[command.length-1] = (byte)(result & 0xff);
          requiresACK = true;
          break;
      }
    } else {
      explicitMode = true;
      switch (data[1]&0xff) {
        case APDU_MODE:
          commandMode = APDU_MODE;
          // The same length is kept: the two marker bytes are dropped and their room is used for
          // the CRC.
          command = new byte[data.length];
          System.arraycopy(data, 2, command, 0, command.length-2);
          crcGen.reset();
          crcGen.update(command, 0, command.length-2);
          long result = crcGen.getValue();
          command[command.length-2] = (byte)(((result >> 8) & 0xff));
          command[command.length-1] = (byte)(result & 0xff);
          requiresACK = true;
          break;
        case OMNI_MODE:
          commandMode = OMNI_MODE;
          command = new byte[data.length-2];
          System.arraycopy(data, 2, command, 0, command.length);
          // A one-byte OMNI command is a notification that the pad does not ACK.
          if (command.length==1) {
            requiresACK = false;
          } else {
            requiresACK = true;
          }
          break;
        case DOWNLOAD_MODE:
          commandMode = DOWNLOAD_MODE;
          command = new byte[data.length-2];
          System.arraycopy(data, 2, command, 0, command.length);
          requiresACK = true;
          break;
        default:
          log.debugTime("[VerifoneSC5000MLDriver-transportLayer] Not a valid mode - returning INVALID_PARAMETERS");
          // All three modes stay INVALID_MODE, since Phase 2 copies commandMode into the others.
          commandMode = INVALID_MODE;
          responseMode = INVALID_MODE;
          futureMode = INVALID_MODE;
          requiresACK = false;
          command = new byte[0];
          break;
      }
    }

    // Phase 2, look for some intelligent fixups based on the command mode
    responseMode = commandMode;
    // By default the response and later commands stay in the command's own mode; the switch
    // patterns below change that.
    futureMode   = commandMode;
    switch (commandMode) {
      case APDU_MODE:
        // For APDU commands the match also covers the two trailing CRC bytes, so the pattern ends
        // with two ANY entries.
        if (commandsMatch(command, APDU_SWITCH_TO_DOWNLOAD)) {
          responseMode = DOWNLOAD_MODE;
          futureMode   = DOWNLOAD_MODE;
        }
        break;
      case DOWNLOAD_MODE:
        if (commandsMatch(command, DOWNLOAD_SWITCH_TO_OMNI)) {
          responseMode = DOWNLOAD_MODE;
          futureMode   = OMNI_MODE;
        }
        if (commandsMatch(command, DOWNLOAD_SWITCH_TO_APDU)) {
          responseMode = DOWNLOAD_MODE;
          futureMode   = APDU_MODE;
        }
        break;
      case OMNI_MODE:
        if (commandsMatch(command, OMNI_SWITCH_TO_DOWNLOAD)) {
          responseMode = OMNI_MODE;
          futureMode   = DOWNLOAD_MODE;
        }
        break;
    }

  }

  /** Returns true if the command is in explicit transport layer mode */
  public boolean getExplicitMode() {
    return explicitMode;
  }

  /** Command mode for the given command, used to talk to the PIN pad */
  public int getCommandMode() {
    return commandMode;
  }

  /**
   * Command mode that's required to process the response.  Used to talk to
   * the PIN pad.
   */
  public int getResponseMode() {
    return responseMode;
  }

  /** Command mode that will be carried on the future for the next command.  Used for host side */
  public int getFutureMode() {
    return futureMode;
  }

  /** Returns raw DATA to send to the PIN pad */
  public byte[] getCommand() {
    return command;
  }

  /** Returns true if this command needs an ACK when responding to a response */
  public boolean requiresACK() {
    return requiresACK;
  }

  private boolean commandsMatch(byte[] command, int[] expected) {
    // A length mismatch is allowed only when the pattern ends in REMAINING_BYTES.
    if (command.length!=expected.length && expected[expected.length-1]!=REMAINING_BYTES) {
      return false;
    }
    // The loop follows the pattern length, so a command must supply every entry before
    // REMAINING_BYTES.
    for (int i=0; i<expected.length; i++) {
      int atom = expected[i];
      if (i>=command.length && atom!=REMAINING_BYTES) {
        return false;
      }
      if (atom>=0 && atom<=0xff) {
        if ( (command[i]&0xff) != expected[i] ) {
          return false;
        }
      } else if (atom==ANY) {
        //Nothing
      } else if (atom==REMAINING_BYTES) {
        return true;
      } else {
        log.debugTime("[VerifoneSC5000Command-commandsMatch] Unknown atom "+atom);
      }
    }
    return true;
  }

}
