package sts.drivers.cardholder;

import java.awt.Toolkit;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.comm.UnsupportedCommOperationException;

import sts.common.STSDa;
import sts.common.STSDaException;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.drivers.common.STSSerialPortConstants;

/**
 * Serial driver for a smart PIN pad that wraps commands in F224 framing: STX, a DX byte, a length
 * field, the data, an XOR check byte and ETX.
 */
public class IF640PinPadDriver extends STSSerialSmartPinPadReader{
  /**The specific version string for this driver.*/
  private static final String version = "STS Serial Port Smart Card Reader 1.40 08/08/2002";

  /**
   * This driver's version
   *
   * @return String
   */
  public String getVersion() { return version;}

  //F224 SUPPORT

  /**The number of comms attempts by the physical layer before reporting a comms
  error.*/
  private final int comms_tries_max=3;
  /**The F224 protocol ACK Transmit byte value.*/
  private final byte Tx224_ACK=(byte)0x68;
  /**The F224 protocol ACK Receive byte value.*/
  private final byte Rx224_ACK=(byte)0x62;
  /**The F224 protocol ACK extended Transmit byte value.*/
  private final byte Tx224_ACKe=(byte)0x69;
  /**The F224 protocol ACK extended Receive byte value.*/
  private final byte Rx224_ACKe=(byte)0x63;
  /**The F224 protocol NAK Transmit byte value.*/
  private final byte Tx224_NAK=(byte)0xE8;
  /**The F224 protocol NAK Receive byte value.*/
  private final byte Rx224_NAK=(byte)0xE2;
  /**The F224 protocol NAK extended Transmit byte value.*/
  private final byte Tx224_NAKe=(byte)0xE9;
  /**The F224 protocol NAK extended Receive byte value.*/
  private final byte Rx224_NAKe=(byte)0xE3;

  /**The F224 protocol STX character.*/
  private final byte F224_STX=(byte)0x02;
  /**The F224 protocol ETX character.*/
  private final byte F224_ETX=(byte)0x03;

  /**The default no data case for responses.*/
  private final byte[] noData = new byte[0];

  //Wait System timer.
  long systemTimer=0L;

  boolean displayprintCommand;

  /**Does the byte packing required by the F224 protocol.
  @param data The data to be packed.
  @return byte[] The packed data; null if the packing fails.*/
  private byte[] pack224( byte[] data ) {

    int lrc_byte;
    byte[] response=null;
    int destPtr=0;
    if(data.length <= 254){
      //Insert Normal D68C.
      response = new byte[data.length+3];
      response[destPtr++] = Tx224_ACK; // DX sub field
      response[destPtr++] = (byte)data.length; // C sub field
    }
    else{
      if (data.length>300){
        //Data longer than 300 bytes is not supported.
        return null;
      }
      //Insert Extended D69C.
      response = new byte[data.length+5];
      response[destPtr++] = Tx224_ACKe; // DX sub field
      response[destPtr++] = (byte)0x00; // Field declaring this is an extended control field.
      response[destPtr++] = (byte)(data.length/256); // Length MSB
      response[destPtr++] = (byte)(data.length&255); // Length LSB
    }

    //Copy data
    System.arraycopy(data,0,response,destPtr,data.length);

    //Add final lrc byte;
    lrc_byte = response.length-1;
    response[lrc_byte] = (byte)0x00;

    // The XOR runs over every byte before the check byte, so XOR-ing the whole packet, check byte
    // included, gives 0.
    for( int ix =0; ix< response.length-1; ix++){
      response[lrc_byte] ^= response[ix];
    }

    return response;
  }



  /**Sends a command to the reader over the F224 transport, keeping a minimum
  gap between successive commands.
  @param command The byte sequence to transmit to the specific card reader.
  @param commstrytimeout Ignored; a fixed timeout is used.
  @return byte[] The reader's response, or an error status word.*/
  public synchronized byte[] transportLayer(byte[] command,int commstrytimeout) {
        // The wait for the previous command's gap is added to the timeout, so the time spent
        // waiting does not cut into the exchange itself.
        commstrytimeout = 3000; //Fixed timeout; the passed value is ignored.
        if (systemTimer>System.currentTimeMillis())
            commstrytimeout += (systemTimer-System.currentTimeMillis());
        while (System.currentTimeMillis() < systemTimer);  //Wait
        byte[] result = transportLayerInner(command,commstrytimeout);
        // After FF 04, 05 or 0A the gap is 300 ms, after FF 06 or 07 it is 100 ms, and after
        // anything else it is 250 ms.
        if (command[0]==(byte)0xFF &&(command[1]==(byte)0x04 || command[1]==(byte)0x05 || command[1]==(byte)0x0A))
            systemTimer=System.currentTimeMillis()+(300);
        else if (command[0]==(byte)0xFF && (command[1]==(byte)0x06 || command[1]==(byte)0x07))
            systemTimer=System.currentTimeMillis()+100;
        else
            systemTimer=System.currentTimeMillis()+(250);

      return result;
  }


  private byte[] transportLayerInner(byte[] command, int commstrytimeout) {
    // Commands starting FF 08 are PIN requests and never reach the port. P2 = 01 selects plain PIN
    // verify, P2 = 02 selects the enciphered form, which carries key data from byte 5 on.
    if (command[0]==(byte)0xFF && command[1]==(byte)0x08 && command[3]==(byte)0x01) {
      if (command.length!=8) return STSSerialPortConstants.INVALID_INSTRUCTION;
      byte[] PINinfo = new byte[2];
      PINinfo[0] = command[5];
      PINinfo[1] = command[6];
      return doPINUnsafe(PINinfo,false,commstrytimeout);
    }
    else if (command[0]==(byte)0xFF && command[1]==(byte)0x08 && command[3]==(byte)0x02) {
      if (command.length < 10) return STSSerialPortConstants.INVALID_INSTRUCTION;
      byte[] PINinfo = new byte[command.length-6];
      System.arraycopy(command,5,PINinfo,0,PINinfo.length);
      return doPINUnsafe(PINinfo,true,commstrytimeout);
    }
    else{
      // From here on the command is sent unchanged, apart from F224 framing.
      try{

        if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

        //first DX-Cs byte markers
        byte[] ADPUcommand = null;

        //Pack according to F224.
        if((ADPUcommand = pack224(command))==null){
          return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
        }

        // Now we have everything we need except for the two flags byte fields.
        byte[] physicalPkg = new byte[ADPUcommand.length+2];

        //Copy output to start at position 1.
        System.arraycopy(ADPUcommand,0,physicalPkg,1,ADPUcommand.length);
        physicalPkg[0] = F224_STX;
        physicalPkg[physicalPkg.length-1] = F224_ETX;

          int comms_tries = 0;

          byte[] F224Response;
          byte[] response;
          int responseCtrlPos;
          int responseDataPos;
          int responseDataLen;
          int responseDataLenFromF224;
          byte lrc_byte=0;
          do{

            //Use the physical layer.
            F224Response = port.physicalLayer(physicalPkg,commstrytimeout);

            //Get F224 STX.
            if(F224Response.length==0){
              return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
            }
            //Possible responses received as - single char, or STX (inc. NAK) DX-C {data} .
            else if(F224Response[0]!=F224_STX){
              // A two-byte communications-error status from the port is passed straight through.
              // Any other non-STX reply uses up one try.
              if (F224Response.length == 2 &&
                  F224Response[0] == STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[0] && F224Response[1] == STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[1])
                return F224Response;
              continue;
            }

            //Get F224 field position markers.
            responseDataLen = F224Response.length;
            responseDataPos = 0;
            if (F224Response.length < 2) return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
            if (F224Response[1]==Rx224_ACK){ // DX
              if (responseDataLen < 3) continue;
              responseCtrlPos = 2; // C
              responseDataPos = 3; // D
              responseDataLenFromF224=0xFF&F224Response[responseCtrlPos]; // C
            }
            else if (F224Response[1]==Rx224_ACKe){ // DX
              if (responseDataLen < 5 || F224Response[2] != 0) continue;
              responseCtrlPos = 3; // C
              responseDataPos = 5; // D
              responseDataLenFromF224=(((0xFF&F224Response[responseCtrlPos])*256)+(0xFF&F224Response[responseCtrlPos+1])); // C
            }
            else{
              continue;
            }

            //Check the length, then calculate the lrc.
            if(responseDataLenFromF224+responseDataPos+2==F224Response.length){
              //Check that the ETX is the last byte.
              if(F224Response[F224Response.length-1]!=F224_ETX){
                continue;
              }
              lrc_byte = 0;
              //Exclude first (STX) and last (ETX) bytes.
              for(int ix=1;ix<F224Response.length-1;ix++){
                lrc_byte ^= F224Response[ix];
              }
              // The XOR is taken from DX through the LRC byte, so a frame that arrived intact
              // gives 0.
              if( lrc_byte != 0){
                continue;
              }
            }
            else{
              continue;
            }
            response=new byte[responseDataLenFromF224];
            System.arraycopy(F224Response,responseDataPos,response,0,responseDataLenFromF224);
            // For the FF 02 01/02 00 00 commands, a leading 0x23 in the reply is replaced with
            // 0x3B.
            if (command[0]==(byte)0xFF && command[1]==(byte)0x02 && command[2]==(byte)0x01 && command[3]==(byte)0x00 && command[4]==(byte)0x00) {
                if (response[0]==(byte)0x23) response[0]=(byte)0x3B;
            }
            else
            if (command[0]==(byte)0xFF && command[1]==(byte)0x02 && command[2]==(byte)0x02 && command[3]==(byte)0x00 && command[4]==(byte)0x00) {
                if (response[0]==(byte)0x23) response[0]=(byte)0x3B;
            }
            return response;
          }
          while(++comms_tries< comms_tries_max);
      }
      catch( IOException ioException ){
        return new STSCardReaderException(ioException.toString()).getErrorResponse();
      } catch ( UnsupportedCommOperationException uce ){
        return new STSCardReaderException(uce.toString()).getErrorResponse();
      }

      // This is reached only when all three tries hit a bad or incomplete frame.
      return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
    }
  }
  
  /**
  This method checks that a notification is to be generated given the passed parameters.
  @param data The incoming serial port data capable of being turned into a notification.
  @param length The length of the passed data parameter in bytes. (the data possibly represents
  an incomplete notification)
  @return boolean true if the data represents a notification; false otherwise.*/
  public boolean isNotify(byte[] data, int length) {
      //check data parameter
      switch(length){
          // Returning true means the buffered bytes can no longer become a valid F224 reply, or
          // are already long enough to hold one complete reply.
          case 0 :
              return true;
          case 1 :
              if (data[0]!=(byte)0x02) {
                  return true;
              }
              break;
          case 2:
          case 3:
          case 4:
              if (data[0]!=(byte)0x02) {
                  return true;
              }
              // Any byte other than ACK or ACKe after STX cannot start a reply, so the buffer is
              // reported at once.
              if (data[1]!=Rx224_ACK && data[1]!=Rx224_ACKe) {
                  return true;
              }
              break;
          default:
              if (data[0]!=(byte)0x02) {
                  return true;
              }
              if (data[1]==Rx224_ACK) {
                  // A short-form frame needs 5 bytes besides the data (STX, DX, LEN, LRC, ETX).
                  // The extended form needs 7.
                  if (length-5 >= (0xFF&data[2])) {
                      return true;
                  }
              }
              else
                  if (data[1]==Rx224_ACKe) {
                      if ((length-7) >= (((0xFF&data[3])*256)+(0xFF&data[4]))) {
                          return true;
                      }
                  }
                  else {
                      return true;
                  }
              break;
      }
      return false;
  }

Random randno = new SecureRandom();

  /**
   * Runs PIN entry on the pad's keypad. It returns the card's status word, or bypassPIN (FF FF) on
   * cancel or failure, or stuckPIN (FF FE) when the tries-left count does not go down by one.
   */
  private byte[] doPINUnsafe(byte[] PINinfo, boolean checkenableINstruction, int commstrytimeout) {
    byte tmpresult[];

    final String msgEmvelink="  - Emvelink -  ";
    final String msgXnclEnt=" CANCEL OR ENTER";
    final String msgEnterPIN="    ENTER PIN   ";
    final String msgBadPIN="  INCORRECT PIN ";
    final String msgGoodPIN="     PIN OK     ";
    final String msgPseWait ="  PLEASE WAIT   ";
    final String msgTryAgain ="   TRY AGAIN    ";
    final String msgLastTry ="    LAST TRY    ";


    byte[] bypassPIN=  new byte[2]; bypassPIN[0] =(byte)0xFF; bypassPIN[1] =(byte)0xFF;  //PIN bypass is not reported as success.
    byte[] stuckPIN = new byte[2]; stuckPIN[0] =(byte)0xFF; stuckPIN[1] =(byte)0xFE;
    StringBuffer PIN = new StringBuffer();  //Max length 12
    int pinReAskerIterator = 0;
    int pinDecrementChecker = 0;
    int atIndex=0;

    Toolkit.getDefaultToolkit().beep();
    byte displayOutcome[] = displayText(0,0,msgEnterPIN,true);
    // If the prompt fails to show, a fallback banner is displayed instead. Entry still goes ahead.
    if (displayOutcome == null || displayOutcome.length < 2 || displayOutcome[displayOutcome.length-2]!=(byte)0x90 || displayOutcome[displayOutcome.length-1]!=(byte)0) {
        displayText(1,1,msgEmvelink,true);
        displayText(1,2,msgPseWait,false);
    }
    while (true) {
      tmpresult = getKey();
      if ((tmpresult!=null) && (tmpresult.length >=2) && (tmpresult[tmpresult.length-2]==(byte)0x90) && (tmpresult[tmpresult.length-1]==(byte)0)) {
                //Key Pressed.
            } else {
                //An unexpected keypad response ends the PIN entry.
                break;
            }

      //Take an action based on the key pressed (some notion of string handling).
      if(tmpresult[0]==0x0d){
        // At least 4 digits are required before Enter is accepted.
        if(pinReAskerIterator<4){
          //Too few digits entered.
          Toolkit.getDefaultToolkit().beep();
          continue;
        }
        displayText(1,2,msgPseWait,false);

        int PINlength = PIN.length();

        final byte PAD1KEYPRESSSTART[]={0,0x20,0,-128,8,32,-1,-1,-1,-1,-1,-1,-1};//PIN In Plain Text.

        try {
            STSPacking.toPackedByte(PAD1KEYPRESSSTART,6,PIN.toString(),0,PINlength);
        }
        catch(final STSPackingException packingException) {
            tmpresult = bypassPIN;
            break;
        }
        
        // Byte 5 starts as 0x20 (control 2), so OR-ing in the length gives 0x24 for a 4-digit PIN.
        PAD1KEYPRESSSTART[5]|=(PINlength&0x0F);
        // An odd digit count leaves the low nibble of the last PIN byte empty, so it is filled
        // with F. For example, 5 digits fill bytes 6 to 8, and byte 8 gets its low nibble set.
        if (PINlength%2!=0) PAD1KEYPRESSSTART[(PINlength)/2+6]|=(byte)0x0F; //The max PIN length is 12 digits.
        
        if (checkenableINstruction) {
            byte[] operation_data = new byte[PINinfo.length-3];
            if (operation_data.length < 17) {
                tmpresult = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                break;
            }
            
            randno.nextBytes(operation_data);
            // Byte 0 is set to 0x7F. Bytes 1 to 8 then take the plain PIN block, bytes 9 to 16
            // take the card challenge, and the remainder stays as random fill. This is why at
            // least 17 bytes are required.
            operation_data[0] = (byte)0x7F;
            //The plain PIN block (control byte, packed PIN and padding).
            System.arraycopy(PAD1KEYPRESSSTART,5,operation_data,1,8);
            byte[] getChallenge = { (byte)0x00,(byte)0x84,(byte)0x00,(byte)0x00,(byte)0x00 };
            tmpresult = exchangeAPDU(getChallenge,commstrytimeout);
            if(tmpresult[tmpresult.length-2]!=(byte)0x90 || tmpresult[tmpresult.length-1]!=(byte)0){
              break; //Had Error
            }
            byte[] source = tmpresult;
            // The challenge reply must be exactly 8 bytes plus the 90 00 status word.
            if(source.length!=10) {
                tmpresult = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                break;
            }
            System.arraycopy(source,0,operation_data,9,8);

            byte[] modulus = new byte[PINinfo.length-3];
            System.arraycopy(PINinfo,3,modulus,0,modulus.length);
            // Byte 2 of PINinfo selects the exponent: 3 when it equals 3, otherwise 65537. The
            // bytes from index 3 on are the modulus.
            int exponent = PINinfo[2]==(byte)3?3:65537;

            try {
                STSDa da = new STSDa(modulus,exponent);
                operation_data = da.recover(operation_data);
            }
            catch (STSDaException daException) {
                tmpresult = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                break;
            }

            byte PINPadKeyPressStart[] = { (byte)0x0,(byte)0x20,(byte)0x0,(byte)0x88,(byte)0x0 };
            byte[] PINPadKeyPressStart2 = new byte[PINPadKeyPressStart.length+operation_data.length];
            System.arraycopy(PINPadKeyPressStart,0,PINPadKeyPressStart2,0,PINPadKeyPressStart.length);
            System.arraycopy(operation_data,0,PINPadKeyPressStart2,PINPadKeyPressStart.length,operation_data.length);
            // Lc is set to the length of the recovered block. Values over 255 would wrap around in
            // this single byte.
            PINPadKeyPressStart2[PINPadKeyPressStart.length-1] = (byte)operation_data.length;
            PINPadKeyPressStart = PINPadKeyPressStart2;

            tmpresult = exchangeAPDU(PINPadKeyPressStart,commstrytimeout);
        } else {
            tmpresult = exchangeAPDU(PAD1KEYPRESSSTART,commstrytimeout);
        }
        // A 63 Cx reply means the PIN was wrong, with the low nibble giving the tries left. When
        // the nibble is 0, the loop ends and 63 C0 is returned.
        if ((tmpresult!=null) && (tmpresult.length >=2) && (tmpresult[tmpresult.length-2]==(byte)0x63) && ((tmpresult[tmpresult.length-1]&0xC0)==0xC0)) {
          Toolkit.getDefaultToolkit().beep();
            if((tmpresult[tmpresult.length-1]&0x0F)!=0){
                if(pinDecrementChecker==0){
                  pinDecrementChecker= tmpresult[tmpresult.length-1]&0x0F;
                }
                else{
                  // Each later 63 Cx reply must show exactly one fewer try than the one before it;
                  // any other count ends entry with stuckPIN.
                  if(--pinDecrementChecker != (tmpresult[tmpresult.length-1]&0x0F)){
                    tmpresult = stuckPIN;
                    break;
                  }
                }
                PIN = new StringBuffer(0);
                pinReAskerIterator=0;
                displayText(1,1,msgBadPIN,true);
                if((tmpresult[tmpresult.length-1]&0x0F)==1){
                  displayText(1,2,msgLastTry,false);
                }
                else{
                  displayText(1,2,msgTryAgain,false);
                  displayText(16,2,(new Integer(tmpresult[tmpresult.length-1]&0x0F)).toString(),false);
                }
              continue;
            }
        }
        break;
      }
      else if(tmpresult[0]==(byte)0xc1){
        if(pinReAskerIterator==0){
          Toolkit.getDefaultToolkit().beep();
          continue;
        }
        pinReAskerIterator--;
        atIndex=3+pinReAskerIterator;
        displayText(atIndex,2," ",false);
        PIN.setLength(pinReAskerIterator);
        // The key handling below is balanced by the pinReAskerIterator++ at the bottom of the
        // loop, which is why the counter is decremented here. Backspace therefore drops one digit
        // in total.
        pinReAskerIterator--;
      }
      else if(tmpresult[0]==(byte)0x1B){
        if(pinReAskerIterator==0){
          //If the user wants to cancel return the bypass response
          //and don't exchange a command with the pinpad.
          Toolkit.getDefaultToolkit().beep();
          tmpresult = bypassPIN;
          break;
        }
        atIndex=0;
        displayText(3+atIndex,2,"            ",false);
        PIN.setLength(atIndex);
        pinReAskerIterator=0;
        // The counter is set to -1 so that the increment at the bottom of the loop leaves it at 0.
        pinReAskerIterator--;
      }
      else {
        // At most 12 digits are accepted, to match the 6 packed bytes (6 to 11) in the verify
        // block.
        if(pinReAskerIterator<12 && tmpresult[0]!='.' && tmpresult[0]!='*'){  //Ignore "." (decimal) and "*" (shift function) keys
          PIN.append((char)tmpresult[0]);
          displayText(3+pinReAskerIterator,2,"*",false);
        }
        else{
          Toolkit.getDefaultToolkit().beep();
          // The rejected key is cancelled out so the digit count stays the same.
          pinReAskerIterator--;
        }
      }
      pinReAskerIterator++;
    }

    // A missing or too-short result is treated as bypass, so the index reads below always have two
    // bytes to work with.
    if ((tmpresult==null) || (tmpresult.length <2)) tmpresult = bypassPIN;
    if ((tmpresult[tmpresult.length-2]==(byte)0x90) && (tmpresult[tmpresult.length-1]==(byte)0)) {
      displayText(1,1,msgGoodPIN,true);
      displayText(1,2,msgPseWait,false);
    }
    else {
      if ((tmpresult[tmpresult.length-2]==(byte)0x63) && (tmpresult[tmpresult.length-1]==(byte)0xC0)) {
        displayText(1,1,msgBadPIN,true);
      } else {
        displayText(1,1,msgEmvelink,true);
      }
      displayText(1,2,msgPseWait,false);
    }
    
    return tmpresult;
    
  }

}
