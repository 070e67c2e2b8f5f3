package sts.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jpos.EMVELINK;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSEmvelinkServer;
import sts.businesslogic.STSTerminal;
import sts.common.STSConstants;
import sts.common.STSRegistryException;

/** STSServerLogging with short file names (yyMMddNN.ext) and no directory creation.
*/
public class STSServerLoggingSFNNoDir extends STSAbstractLogging implements STSConstants {

  // Constants:
  //   Version
  private static final String version = "STS Server Logging Short File Names No Directory Creation 1.20 27/06/2008";

  // Fields:
  private boolean     state         = false;
  PrintWriter pw;
  DateFormat  dft           = DateFormat.getTimeInstance();
  DateFormat  dfd           = new SimpleDateFormat("yyMMdd");
  STSEMVTerminal terminal;
  /** Cached logging level (read from the registry on open), for checking matches of log requests.
   */
  int         logLevel;
  /** When <b>true</b>, the log file is (re)opened on the next call to log().
   *  It stays <b>true</b> if no log file could be created, so the logging request is discarded.
   */
  boolean     firstLogging;
  /** For spanning date boundary: <code>if (currentDate.compareTo(dfd.format(new Date()))!= 0) closeLogFile();</code>
   */
  private String currentDate;
  
  // Methods: ------------------------------------------------------------------------------------------------------

  /** Empty constructor
   * @throws STSLoggingException
   */
  public STSServerLoggingSFNNoDir() throws STSLoggingException {
  }

  /** Get the System Version
   * @return   version number
   */
  public String getVersion() {
    return version;
  }
  
  /** Get status of logging
   *  @return <code>boolean</code> indicating status of logging
   */
  public boolean getState() {
    return this.state;
  }

  /** Set the Parent
   *  @param terminal  the STSEMVTerminal object
   */
  public void setParent(STSTerminal terminal) {
    this.terminal = (STSEMVTerminal)terminal;
  }
  
  /** Open the STSLogging System (Initialise the System)
   *  @throws STSLoggingException
   */
  public void open() throws STSLoggingException {
    // Opening twice is refused, and so is opening before setParent(), since the registry is
    // reached through the parent.
    if (this.state)                                   throw new STSLoggingException("already open");
    if (this.terminal==null)                          throw new STSLoggingException("parent has not been set");
    // Holds the date the first file will carry, so log() can tell when a day boundary has passed.
    currentDate = dfd.format(new Date());
    // The level is read only here, so a registry change takes effect only after close() and
    // open().
    try {                                             logLevel = terminal.registry.getLoggingLevel();
    } catch (STSRegistryException e) {
      System.out.println("Cannot open log file: "+e.toString());
      throw new STSLoggingException("Cannot open log file: "+e.toString());
    }
    // flag the need to open a new file and attempt to do so on the first call to log()
    firstLogging = true;
    // No file is created yet; the first log() call opens it.
    pw = null;
    this.state = true;
  }
  
  /** Closes the current log file
   */
  public void closeTransactionLog() {
    closeLogFile();
  }
  
  /** Close the active log file and the logging system.
   */
  public void close() {
    closeLogFile();
    this.state = false;
  }
  
  /** Create a log file entry
   *  @param  object     the Source
   *  @param  id         the Transaction ID (0 for no transaction)
   *  @param  level      the Log level
   *  @param  text       the Text
   *  @param  data       the Data (no data if <b>null</b>)
   */
  public void log(Object object, int id, int level, String text, byte[] data) {
    // check state
    if (!this.state || !isEnabled(logLevel,level)) return;
    
    // ensure log file matches current date, close current and open new if necessary
    if (currentDate.compareTo(dfd.format(new Date()))!= 0) closeLogFile();
      
    // ensure log file exists
    try{
      // The open runs lazily here rather than in open(), so a failure loses only the current entry
      // and the next call tries again.
      if(firstLogging) {
        openLogFile();
      }
    } catch (STSLoggingException e) {
      System.out.println("Unable to log: "+e.toString());
      return; // this one is discarded only
    }
    // if the attempt to open the log file failed, ignore
    if(firstLogging) return;

    // open or re-open was successful (pw not null)
    // log it
    pw.println(getLogMessage(logLevel, dft, object, id, level, text, data));
  }
  
  /** Create a log file entry
   *  @param  object     the Source
   *  @param  id         the Transaction ID (0 for no transaction)
   *  @param  level      the Log level
   *  @param  text       the Text
   */
  public void log(Object object, int id, int level, String text) {
    // check state
    if (!this.state || !isEnabled(logLevel,level)) return;
    
    // ensure log file matches current date, close current and open new if necessary
    if (currentDate.compareTo(dfd.format(new Date()))!= 0) closeLogFile();

    // ensure log file exists
    try{
      if(firstLogging) {
        openLogFile();
      }
    } catch (STSLoggingException e) {
      System.out.println("Unable to log: "+e.toString());
      return; // this one is discarded only
    }
    // if the attempt to open the log file failed, ignore
    if(firstLogging) return;

   // open or re-open was successful (pw not null)
   // log it
    if(object==null) {
      // Ids of 0 or below leave the transaction column empty, keeping the same number of commas as
      // the header.
      if(id>0) {
        pw.println(dft.format(new Date())+",<Unknown>,"+id+","+level+","+text+",");
      } else {
        pw.println(dft.format(new Date())+",<Unknown>,,"+level+","+text+",");
      }
    } else {
      if (id>0) {
        pw.println(dft.format(new Date())+","+object.toString()+","+id+","+level+","+text+",");
      } else {
        pw.println(dft.format(new Date())+","+object.toString()+",,"+level+","+text+",");
      }
    }
  }

////////////////////////////////// internal methods
/////////////////////////////////////////////////////////////////
  /** Open the log file
   * @throws STSLoggingException if cannot open log file
  */
  // called on the first log() after open and again after date rollover (i.e. end-of-day)
  private void openLogFile() throws STSLoggingException {
    int tempLogLevel = logLevel;
    try{
      FileOutputStream    fos;
      // The flag is cleared before the attempt; on failure the else branch or a caller retry
      // restores it.
      firstLogging = false;
      // logging is disabled while the file is being created
      // The level is zeroed while the file is created and put back afterwards, so no log request
      // is served in the middle of opening.
      logLevel = 0;
      // The directory string is joined straight to the file name, so it must end with a separator;
      // no directory is created here.
      File logFile = createLogFile(terminal.registry.getLoggingDirectory());
      if (logFile!= null) {
        fos = new FileOutputStream(logFile);
        // The writer is flushed on every println, so lines reach the file without waiting for
        // close.
        this.pw = new PrintWriter(fos,true);  //auto flush
        // The header line holds the date and the column names; data lines written after it follow
        // the same column order.
        pw.println(DateFormat.getDateInstance().format(new Date())+",Source,Transaction,Level,Text,Data");
      } else {
        // No file was produced, so the flag stays set and the next log() call tries to open again.
        firstLogging = true;
      }
    } catch (IOException e) { 
      System.out.println("Cannot open log file: "+e.toString());
      throw new STSLoggingException("Cannot open log file: "+e.toString());
    } catch (STSRegistryException e) {
      System.out.println("Cannot open log file: "+e.toString());
      throw new STSLoggingException("Cannot open log file: "+e.toString());
    } finally {
      // restore logging level to previous value
      logLevel = tempLogLevel;
      if (pw == null) firstLogging = true;
    }
  }
  
  /** Create the log file in the given directory.
  <p>
  The generated filenames are the directory, yymmdd (year month day), a
  sequence number 01..99 (zero padded left) and the extension.
   * @param logFileDirectory
   * @return         File for log ("current")
   * @throws STSLoggingException if all 99 files already exist
  */
 private File createLogFile(String logFileDirectory) throws STSLoggingException {
    // in case of day-boundary crossover, need to say which date file will be for (important to use currentDate here)
    currentDate = dfd.format(new Date());
    int ix=1;
    File newFile;
    String extn = getFileExtension();
    // find a new (unique) filename
    do {
      // The sequence number runs from 01 to 99, so at most 99 logs can exist per date; the 100th
      // open in one day throws instead of overwriting.
      if(ix>99) throw new STSLoggingException("99 log files already exist");
      // Numbers from 10 up are already two digits; below 10 a "0" is inserted, so names stay
      // yyMMddNN, e.g. 08031507.log for run 7.
      if (ix>9) newFile = new File(logFileDirectory+currentDate+ix+"."+extn);
      else newFile = new File(logFileDirectory+currentDate+"0"+ix+"."+extn);
      ix++;
    } while (newFile.exists());
    return newFile;
  }

  /** Closes the log file
   */
  private void closeLogFile() {
    if (pw!= null) {
      pw.close();
    }
    // Clearing the flag-setting pair lets the next log() open a fresh file; currentDate stays as
    // it is and is updated in createLogFile().
    pw = null;
    // since this may be called due to the date crossing a boundary, don't change currentDate
    // flag the need to re-open a new file
    firstLogging = true;
  }

  /** Get the extension for the logging filename
   * @return String        filename extension
   * @throws STSLoggingException
  */
  private String getFileExtension() throws STSLoggingException {
    // need access to the server Context name
    // so, this might only be callable by an EMVELINK
    try {
      // Both casts throw ClassCastException unless the parent's pos chain is an EMVELINK holding
      // an STSEmvelinkServer; the catch turns that into an STSLoggingException.
      EMVELINK emvelink = (EMVELINK)terminal.pos;
      STSEmvelinkServer emvelinkServer = (STSEmvelinkServer)emvelink.pos;
      StringBuffer contextName = new StringBuffer(emvelinkServer.context.getName().trim());

      // The context name always becomes exactly 3 characters: "A" gives "00A", "AB" gives "0AB"
      // and "ABCDE" gives "ABC".
      switch (contextName.length()) {
        // zero-pad the Context name to 3 characters
        case 0: throw new Exception("missing Context name");
        // Case 1 falls into case 2 so that two zeros get inserted, one per case.
        case 1: contextName.insert(0,"0");  // fall-thru intentional
        case 2: contextName.insert(0,"0");  // fall-thru intentional
        case 3: break; // leave extension unchanged (i.e. copy all 3 chars on return)
        default: contextName.setLength(3);  // truncate to first 3 chars
      }
      return contextName.toString();
    } catch (Exception e) {
      System.out.println("Cannot open log file: cannot obtain extension from Context name: "+e.toString());
      throw new STSLoggingException("Cannot open log file: cannot obtain extension from Context name: "+e.toString());
    }
  }

}
