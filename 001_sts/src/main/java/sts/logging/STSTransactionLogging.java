package sts.logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSTerminal;
import sts.common.STSBerTlv;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSPacking;
import sts.common.STSRegistryException;

/** STSTransactionLogging

 STSTransactionLogging implements the transaction logging.

 A row is logged for advice messages and for approved transactions only;
 transactions that have not been approved are discarded.
 The log file is Tlog-date_nr.extension in a directory per date.

*/

public class STSTransactionLogging implements STSConstants, STSEMVConstants {

  // Constants:
  private static final String version = "STS Transaction Logging 1.60 25/06/2009";
  private static final String LOGHEADINGROW =
    "Reference,Result,ATC,CID,CVMR,ISR,TVR,TSI,AC,"+
    "Amount,Cashback,Currency,"+
    "PAN,PANSeqNo,AuthResp,AuthCode,"+
    "TranAmount,Date,Time,"+
    "Type,"+
    "AIP,IApplD,UnpNo,IDynNo,"+
    "Forced,POSEMode,TermCntry";
  private static int  debugMe = 1; // initially always enabled
  // Fields:
  private boolean state;
  private File logFile = null;
  private PrintWriter pw;
  private DateFormat dft;
  private DateFormat dfd;
  private STSEMVTerminal terminal;
  /** For spanning date boundary: <code>if (currentDate.compareTo(dfd.format(new Date()))!= 0) closeLogFile();</code>
   */
  private String currentDate;
  private STSBerTlv tlv;
 
  /** Create an instance of this module.
    */
  public STSTransactionLogging() {
    this.state = false;
    this.dft = DateFormat.getTimeInstance();
    this.dfd = DateFormat.getDateInstance();
  }

  /**  Get the System Version
    * @return String    Version number
    */
  public String getVersion() {
    return version;
  }
  
  /** Get status of logging.
    * @return Status of logging
    */
  public boolean getState() {
    return this.state;
  }

  /** Set the Parent.
    * @param terminal The parent
    */
  public void setParent(STSTerminal terminal) {
    this.terminal = (STSEMVTerminal) terminal;
  }
  
  /** Open the STSTransactionLogging System and create a new log file.
   */
  public void open() throws STSLoggingException {
    currentDate = dfd.format(new Date());
    this.state = true;
    try {
      openLogFile();
    } catch (STSLoggingException e) {
      if (debugMe>0) System.out.println("Cannot open log file: "+e.toString());
      throw new STSLoggingException("Cannot open log file: "+e.toString());
    }
  }
  
  /** Close the STSTransactionLogging System */
  public void close() {
    if (debugMe>1) System.out.println("STSTxnLogging in close");
    closeLogFile();
    this.state = false;
  }
  
  /** Create a log file entry
   <p>  
   For advice messages and approved transactions a row with the following values will be made.
   
   @param iccData           The ICC Default data
   @param issuerData        The ISSUER Default data
   @param terminalData      The Terminal Default data
   @param advice            A indication of a Advice message is present
   */
  public void log(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, boolean advice) {
    // Advice rows are always written; other rows only when DF07 shows approved online, offline or
    // manual.
    if (!advice && !isTxnApproved(terminalData)) {
      //return without doing anything, if request to write a batch data capture for a transaction that has not been approved
      return;
    }
    
    // ensure log file matches current date, close current and open new if necessary
    if (currentDate.compareTo(dfd.format(new Date()))!= 0) {
      closeLogFile();
      logFile = null;
    }

    // log it
    if (logFile== null) {
      try {
        // When open() fails, logFile stays null and the row is dropped silently.
        open();
      } catch (STSLoggingException e) {
        if (debugMe>0) System.out.println("Can not open log file:"+e.getMessage());
      }
    }
    if (logFile!=null){
      StringBuffer row = new StringBuffer(200);
      if (advice) {
        row.append("ADVICE Message ");
        STSBerTlv cidTlv = (STSBerTlv)iccData.get("9F27");
        if (cidTlv!= null) {
          byte cidByte = cidTlv.getValue()[0];
          // If Bit8..Bit1 = 0000 0010, then PIN try limit has been exceeded, advice to be sent
          if (((int)cidByte & 0x02) == 0x02) row.append("[PIN try limit exceeded]");
        }
        row.append(":");
      } else {
        row.append("BATCH Data capture:");
      }

      // The column order must match LOGHEADINGROW and the P_ indexes used by TransactionLogEntry.
      row.append(getBerTlvtoString("DF08",terminalData)+",");
      row.append(getBerTlvtoString("DF07",terminalData)+",");
      row.append(getBerTlvtoString("9F36",iccData)+",");
      row.append(getBerTlvtoString("9F27",iccData)+",");
      row.append(getBerTlvtoString("9F34",terminalData)+",");
      row.append(getBerTlvtoString("DF04",terminalData)+",");
      row.append(getBerTlvtoString("95",terminalData)+",");
      row.append(getBerTlvtoString("9B",terminalData)+",");
      row.append(getBerTlvtoString("9F26",iccData)+",");
      
      row.append(getBerTlvtoString("9F02",terminalData)+",");
      row.append(getBerTlvtoString("9F03",terminalData)+",");
      row.append(getBerTlvtoString("5F2A",terminalData)+",");
      row.append(getBerTlvtoString("5A",iccData)+",");
      row.append(getBerTlvtoString("5F34",iccData)+",");
      
      row.append(getBerTlvtoString("8A",terminalData)+",");
      row.append(getBerTlvtoString("89",issuerData)+",");
      row.append(getBerTlvtoString("9F02",terminalData)+",");
      row.append(getBerTlvtoString("9A",terminalData)+",");
      row.append(getBerTlvtoString("9F21",terminalData)+",");
      row.append(getBerTlvtoString("9C",terminalData)+",");
      row.append(getBerTlvtoString("82",iccData)+",");
      row.append(getBerTlvtoString("9F10",iccData)+",");
      row.append(getBerTlvtoString("9F37",terminalData)+",");
      row.append(getBerTlvtoString("9F4C",iccData)+",");
      row.append(getBerTlvtoString("DF40",terminalData)+",");
      row.append(getBerTlvtoString("9F39",terminalData)+",");
      row.append(getBerTlvtoString("9F1A",terminalData)+",");

      // do the privilege dance in case it's set
      setReadOnly(false);
      try {
        // This appends (true) to the file, whereas openLogFile() truncates it for the heading.
        FileOutputStream    fos = new FileOutputStream(logFile.getAbsolutePath(),true);
        pw = new PrintWriter(fos,true);  //auto flush
        pw.println(row.toString());
        pw.close();
        // When the write throws, this is skipped and the file is left Read Write.
        setReadOnly(true);
      }catch(IOException e){
        if (debugMe>0) System.out.println("IO Exception while writing row to "+logFile.getAbsolutePath()+" "+e.getMessage());
      }
    }
  }
  
// //////////////////////////////////////////////////////////////////////////////////
// Get the LAST AUTHORISED amount.  Anything else returns NO LAST AUTHORISED
// //////////////////////////////////////////////////////////////////////////////////
  
  private static final int P_RESULT    = 2;
  /**
   * Token indexes are 1-based and count the comma-separated fields of a row.
   */
  private static final int P_AMTA      = 10;
  private static final int P_PAN       = 13;
  private static final int P_PANSEQNO  = 14;
  
  private static class TransactionLogEntry {
    private String pan;
    private String panseqno;
    private long   amountAuthorised;

    public TransactionLogEntry(String line) {
      // Delimiters are returned as tokens, so an empty column still advances the field index.
      StringTokenizer tokens = new StringTokenizer(line, ",", true);
      int tokenIndex = 1;
      boolean transactionApproved = false;
      this.amountAuthorised = 0;
      
      this.pan = null;
      this.panseqno = null;
      
      while (tokens.hasMoreTokens()) {
        String token = tokens.nextToken();
        if (token.equals(",")) {
          tokenIndex++;
          continue;
        }
        if (tokenIndex==P_RESULT) {
          // The first field carries the "ADVICE Message" or "BATCH Data capture:" prefix, so the
          // result is the second token.
          if (token.startsWith("APPROVED")) {
            transactionApproved = true;
          }
        }
        else {
          if (tokenIndex==P_AMTA) {
            try {
              // parseInt limits the amount to int range; values past it throw and leave the amount
              // at 0.
              this.amountAuthorised = Integer.parseInt(token);
            } catch (NumberFormatException e) {
              //not a valid number, ignore
            }
          }
          else {
            if (tokenIndex==P_PAN) {
              this.pan = token;
            }
            else {
              if (tokenIndex==P_PANSEQNO) {
                this.panseqno = token;
              }
            }
          }
        }
      }
      if (!transactionApproved) this.amountAuthorised = 0;
    }

    public boolean matches(String pan, String panseqno) {
      if ((this.pan==null) || (pan==null)) return false;
      if (!this.pan.equals(pan)) return false;
      // When both sequence numbers are absent the entry still counts as a match; when only one is
      // absent it does not.
      if (this.panseqno==null && panseqno==null) return true;
      if (this.panseqno==null || panseqno==null) return false;
      if (!this.panseqno.equals(panseqno)) return false;
      return true;
    }
    
    public long getAmountAuthorised() { return this.amountAuthorised; }
  }  
  
  /**
   * Returns the amount of the last row in the current file that matches the PAN and sequence
   * number, or 0 when there is none, no PAN, no file, or any error.
   */
  public long getLastAmountAuthorised(byte[] panIn, byte[] panseqnoIn) {
    try {
      if (panIn==null) {
        return 0;
      }
      String pan = STSPacking.fromPackedByte(panIn, 0, panIn.length);
      String panseqno = (panseqnoIn==null?null:STSPacking.fromPackedByte(panseqnoIn, 0, panseqnoIn.length));
      if (this.logFile!=null && this.logFile.exists()) {
        FileInputStream fis = new FileInputStream(this.logFile);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

        TransactionLogEntry lastLogEntry = null;
        while (true) {
          String line = reader.readLine();
          if (line==null) break;
          TransactionLogEntry entry = new TransactionLogEntry(line);
          // The whole file is scanned and the later match wins, so the most recent row is the one
          // returned.
          if (entry.matches(pan,panseqno)) {
            lastLogEntry = entry;
          }
        }
        reader.close();
    
        if (lastLogEntry==null) {
          return 0;
        }
        else {
          return lastLogEntry.getAmountAuthorised();
        }
      }
      else {
        //no last transaction
        return 0;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      return 0;
    }
  }
  
  
// ///////////////////////////////////////////////////////////////////////////////////////////////////////
// Internal routines needed for EMV to STS compliant logging 
// ///////////////////////////////////////////////////////////////////////////////////////////////////////

  /** Create a new log file and write the heading row.
   <p>
   Called on open, and again from log() when no log file is open.
   */
  private void openLogFile() throws STSLoggingException {
    try {
      FileOutputStream    fos;

      logFile= null;
      // createLogFile() returns the first free name, so each open starts a new file and an earlier
      // run's log is kept.
      logFile = createLogFile(terminal.registry.getLoggingDirectory(), true);
      if (logFile!= null) {
        // false truncates, so the heading row is always the first line.
        fos = new FileOutputStream(logFile.getAbsolutePath(),false);
        pw = new PrintWriter(fos,true);  //auto flush
        if (pw!= null) {
          pw.println(LOGHEADINGROW);
          pw.close();
        }
        // do the privilege dance in case it's set
        setReadOnly(true);
      } else {
        pw = null;
      }

    } catch (IOException e) {
      if (debugMe>0) System.out.println("Cannot open log file: "+e.toString());
      throw new STSLoggingException("Cannot open log file: "+e.toString());
    } catch (STSRegistryException e) {
      if (debugMe>0) System.out.println("Cannot open log file: "+e.toString());
      throw new STSLoggingException("Cannot open log file: "+e.toString());
    }
  }


 /** Switches the log file's Read Only attribute.
 <p>
 The log file is kept Read Only; it is made Read Write for writing a row
 and set back to Read Only afterwards.
*/
 private void setReadOnly(boolean setReadOnly) {
  Runtime runtime = Runtime.getRuntime();
  StringBuffer commandString = new StringBuffer();

  if (logFile!= null) {
    if (setReadOnly) {
      commandString.append("attrib +R ");   // set it Read Only (i.e. "lockdown")
    } else {
      commandString.append("attrib -R ");   // take away Read Only (i.e. "enable Read Write")
    }
    commandString.append(logFile.getAbsolutePath());
    if (debugMe>1) System.out.println("Executing :"+commandString.toString());
    try {
      // pass the path as a single argument, it may contain spaces
      Process process = runtime.exec(new String[] {"attrib", setReadOnly ? "+R" : "-R", logFile.getAbsolutePath()});
      // wait for the process to finish
      process.waitFor();
      // 0 means the command succeeded
      if (process.exitValue()!= 0) {
        if (debugMe>0) System.out.println(commandString.toString()+" did NOT exit correctly!");
      }
    } catch (SecurityException e) {
      if (debugMe>0) System.out.println("Can not "+commandString.toString()+" "+e.getMessage());
    } catch (IOException e) {
      if (debugMe>0) System.out.println("Can not "+commandString.toString()+" "+e.getMessage());
    } catch (Exception e) {
      if (debugMe>0) System.out.println("Exception "+e.getMessage());
    }
  }
}

 /** Create the log file, the file extension is taken from the registry.
   <p>
   The full filename will be in the form of logFileDirectory/date/Tlog-date_run.extension
   @param logFileDirectory  The logging directory
   @param createDir         create directory
   @return                  File for log ("current")
   @throws                  STSLoggingException
   */
 private File createLogFile(String logFileDirectory, boolean createDir) throws STSLoggingException {
   // in case of day-boundary crossover, need to say which date file will be for (important to use currentDate here)
    currentDate = dfd.format(new Date());
   // One directory per date holds all of that day's runs, e.g. Tlog-<date>_3.<ext> for the third.
   File dir = new File(logFileDirectory+File.separator+currentDate);
   // mkdirs() creates any missing parents; a failure stops the open instead of writing elsewhere.
   if ((dir.exists()== false) && (createDir== true)) {
     if (dir.mkdirs()== false) {
       throw new STSLoggingException("Cannot create log file directory: '"+logFileDirectory+File.separator+currentDate+"'");
     }
   }
   File newFile;
   String extn;
     
   try {
     extn = terminal.registry.getLoggingFileExtension();
     // The run number has no upper bound or padding, unlike the 99 limit of the server log.
     int ix=1;
     // find a new (unique) filename
     do {
       // keep constant the extension provided by registry
       newFile = new File(dir,"Tlog-"+currentDate+"_"+ix+"."+extn);
       ix++;
     } while (newFile.exists());
     return newFile;
   } catch (STSRegistryException e) {
     if (debugMe>0) System.out.println("Cannot name log file: "+e.toString());
     throw new STSLoggingException("Cannot name log file: "+e.toString());
   }
 }

  /** Closes the Transaction Log File
   */
  private void closeLogFile() {
    if (pw!= null) {
      pw.close();
    }
    pw = null;
  }
  
  private String getBerTlvtoString(String berTlv,Hashtable hashTable) {
    tlv= (STSBerTlv)hashTable.get(berTlv);
    if ((tlv!= null) && (tlv.isConstructed()== false)) {
      if (berTlv.compareTo("DF07")== 0) {
        // Only the first value byte of DF07 is read; codes outside 1 to 11 are shown with their
        // numeric value.
        switch(tlv.getValue()[0]) {
          case 1:
            return "APPROVED_ONLINE";
          case 2: 
            return "APPROVED_OFFLINE";
          case 3: 
            return "APPROVED_MANUAL";
          case 4: 
            return "DECLINED_ONLINE";
          case 5: 
            return "DECLINED_OFFLINE";
          case 6: 
            return "WAITING_MAN_CVM";
          case 7: 
            return "WAITING_MANUAL";
          case 8: 
            return "WAITING_CVM";
          case 9: 
            return "CANCELLED";
          case 10: 
            return "WAITING_AMOUNT";
          case 11: 
            return "WAITING_MANUAL_CARD";
          default: 
            return "UNKNOWN ("+tlv.getValue()[0]+")";
        }
      } else if (berTlv.compareTo("DF40") == 0) {
        //boolean
        if (tlv.getValue()[0]==1) return "yes";
        return "no";
      } else {
        switch(tlv.getFormat()) {
          case 1:
          case 2:
          case 3:
              return new String(tlv.getValue());
          case 5:
              // take off trailing F if any
              String tempStr = STSPacking.fromPackedByte(tlv.getValue(),0,tlv.getLength());
              // The text is cut at the first 'F', dropping padding nibbles, e.g.
              // "4761739001010119F" becomes "4761739001010119".
              return tempStr.substring(0,(tempStr.indexOf('F')<0)?tempStr.length():(tempStr.indexOf('F')));
            default:
              return STSPacking.fromPackedByte(tlv.getValue(),0,tlv.getLength());
          }
      }
    }
    else {
      // A missing or constructed tag gives an empty field, keeping every column in its place.
      return "";
    }
  }

  private boolean isTxnApproved(Hashtable source) {
    STSBerTlv tlv= (STSBerTlv)source.get("DF07");
    // With no DF07 the transaction counts as not approved and no batch row is written.
    if (tlv== null) return false;
    switch(tlv.getValue()[0]) {
      // approved online, offline or manual
      case 1:
      case 2:
      case 3:
        return true;
      default:
        return false;
    }
  }
}
