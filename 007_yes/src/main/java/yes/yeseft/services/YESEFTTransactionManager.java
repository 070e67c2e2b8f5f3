/*
 * Keeps a transaction log object in memory and stores it as encrypted XML in two files, a main log
 * and a backup log, whose paths come from a base name. loadEncrypted must run before any getter or
 * mutator, because it is the main place transactionLog gets set. It decrypts both files, moves
 * them aside and reseeds them from a template when the failure count reaches two, and falls back
 * to the other copy when one cannot be read. Each mutator changes the in-memory log and then calls
 * writeEncrypted, which rewrites both files with the same key and IV. The key comes from a
 * properties file and a key store through generateKey, generateFEK and getDeskeydata; all literal
 * text comes from a table decoded when the class loads.
 */
package yes.yeseft.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

import yes.util.Base64;
import yes.util.CryptUtils;
import yes.yeseft.server.TrustStrorePwd;
import yes.yeseft.services.objects.YESEFTTransactionLog;

/**
 * One instance is bound to one base name and its pair of files, and most mutators are synchronized
 * on the instance so that a change and its rewrite of both files happen together.
 */
public class YESEFTTransactionManager{
    private YESEFTTransactionLog transactionLog;   //YESEFT Transaction Log Object
    /**
     * The prefix for every derived file path (main log, backup log, error file, template,
     * properties, key store) and for the logger name.
     */
    private String baseName;
    /**
     * Passed to getKey as its second argument, which generateFEK uses as the second frame part.
     */
    private String secretA; 
    /**
     * Passed to getKey as its first argument, which generateFEK uses as the first frame part.
     */
    private String secretB; 
    private String logFilePath;
    private Logger logger;
    private SimpleDateFormat dateFormatter;
    /**
     * Field initializers run after the static block, so the string table is already filled when
     * these are read.
     */
    private final String defaultPath = strings[7];
    private final String defaultExt = strings[20];
    private String backupLogFilePath;
    /**
     * These three are filled by createBackUpFile; backupStamp is the suffix added to both
     * moved-aside files, so they share one timestamp.
     */
    SimpleDateFormat backupDateFormat;
    Date backupDate;
    String backupStamp;
    /**
     * Counts decryption failures across loadEncrypted calls on this instance; loadEncrypted does
     * not reset it, so failures from an earlier call carry over into the check for two.
     */
    int failureCount;


    public YESEFTTransactionManager(String baseName, String secretB, String secretA) {
        this.baseName = null;
        this.secretA = null;
        this.secretB = null;
        this.logFilePath = null;
        this.baseName = baseName; 
        this.secretB = secretB;
        this.secretA = secretA;
        try{
            if(baseName!=null && !baseName.equals("")){
                // Both paths share the base name and differ only in suffix, so the main log and
                // the backup log sit side by side.
                this.logFilePath = baseName+strings[38];
                backupLogFilePath = baseName+strings[30];
            }
            else{
                // A null or empty base name selects fixed file names instead of derived ones.
                this.logFilePath = strings[8];
                backupLogFilePath = strings[13];
            }   
        }
        catch(IllegalArgumentException exception){
            throw exception;
        }
        // String concatenation turns a null base name into the text "null" here. Turning
        // additivity off keeps this logger's events away from its parent loggers' appenders.
        logger= Logger.getLogger(baseName+strings[51]);
        logger.setAdditivity(false); 
        dateFormatter = new SimpleDateFormat(strings[40]);              
    }    
       
    
    /**
     * Loads and decrypts the log, and turns any failure into a stack-trace dump in an error file.
     * No exception reaches the caller, so the caller cannot tell from this call whether
     * transactionLog was loaded.
     */
    public void encryptFile(){       
         PrintWriter pwObj=null;
         String filePath="";
        try{  
            loadEncrypted();   
        }
        catch(Exception e){
            logger.error(strings[35]);
            try{
                 // The error file follows the same rule as the log paths: the base name plus a
                 // suffix, or a fixed name when the base name is null or empty.
                 if(baseName!=null && !baseName.equals(""))
                 filePath = baseName+strings[53];
                 else
                 filePath = strings[25];
     
                File file = new File(filePath);
                 // FileOutputStream truncates the file, so each failure replaces the previous dump
                 // instead of adding to it.
                 pwObj = new PrintWriter(new FileOutputStream(file));
                 e.printStackTrace(pwObj);           
                 pwObj.flush();
                 pwObj.close();
            }
            catch(Exception ex){
                // the error file could not be written; nothing more to do
            }
             finally{
                 if(pwObj!=null)
                 pwObj.close();
             }
        }
    }
   
      
    //Gets total transactions count
    public int getTransactionLogCount(){
        // This and the other read methods delegate to transactionLog and give a
        // NullPointerException if no load has set it yet.
        return(transactionLog.getYESEFTTransactionCount());
    }
    
    //Returns the transaction from the index
    public String getYESEFTTransaction(int index){
        return (transactionLog.getYESEFTTransaction(index));
    }
    
    //Removes the transaction from the transactionLog 
    public synchronized void removeYESEFTTransaction(int index) throws Exception{
        // The removal is written to both files before the lock is released, so a later reader
        // never sees the file behind memory unless writeEncrypted throws.
        transactionLog.removeYESEFTTransaction(index);
        writeEncrypted();
    }
    
    //Adds the transaction in the transactionLog 
    public synchronized void addYESEFTTransaction(String str,boolean isApproved,boolean isDebit,long cashAmount) throws Exception{         
        // The entry is stored first and the tallies are updated after. For example, an approved
        // debit of 500 with totals of 1000 over 2 debits leaves 1500 over 3 debits.
        transactionLog.addYESEFTTransaction(str);
        if(isApproved){
            if(isDebit){
                 transactionLog.setDebitNoTrans(transactionLog.getDebitNoTrans()+1);
                 transactionLog.setTotalDebits(transactionLog.getTotalDebits()+cashAmount);               
            }
            else{
                transactionLog.setCreditNoTrans(transactionLog.getCreditNoTrans()+1);
                transactionLog.setTotalCredits(transactionLog.getTotalCredits()+cashAmount);
            }
        }
        else{
            // A declined transaction only raises the declined count; its cashAmount is not added
            // to any total.
            transactionLog.setDeclinedNoTrans(transactionLog.getDeclinedNoTrans()+1);
        }
            
        writeEncrypted();
    }  
    
    //To update transaction field in transactionLog   
    public synchronized void updateYESEFTTransaction(String transactionField, int transactionCount) throws Exception{
        // The second parameter is used as the position to overwrite, not as a count, so it must be
        // a valid index into the stored entries.
        transactionLog.setYESEFTTransaction(transactionCount, transactionField);
        writeEncrypted();
    }
    
    
    //Updates transaction totals 
    public synchronized void updateTotals(boolean isApproved,boolean isDebit,long cashAmount)throws Exception{
         // Same tallying rules as addYESEFTTransaction, but no entry is stored; this suits a
         // transaction whose entry was already added.
         if(isApproved){
             if(isDebit){
                 transactionLog.setDebitNoTrans(transactionLog.getDebitNoTrans()+1);
                 transactionLog.setTotalDebits(transactionLog.getTotalDebits()+cashAmount);
             }
             else{
                 transactionLog.setCreditNoTrans(transactionLog.getCreditNoTrans()+1);
                 transactionLog.setTotalCredits(transactionLog.getTotalCredits()+cashAmount);
             }
         }
         else{
             transactionLog.setDeclinedNoTrans(transactionLog.getDeclinedNoTrans()+1);
         }

         writeEncrypted();   
    } 
    
    //Returns total credit amount
    public long getTotalCredits(){
        return transactionLog.getTotalCredits();
    }
    
    //Returns total debit amount
    public long getTotalDebits(){
        return transactionLog.getTotalDebits();
    }
    
    //Returns Credit No Trans
    public int getTotalCreditNoTrans(){
        return transactionLog.getCreditNoTrans();
    }
    
    //Returns Debit No Trans
    public int getTotalDebitNoTrans(){
        return transactionLog.getDebitNoTrans();
    }
    
    //Returns Declined No Trans
    public int getTotalDeclinedNoTrans(){
        return transactionLog.getDeclinedNoTrans();
    }
    
    //Gets BatchNumber
    public int getBatchNumber(){
        return transactionLog.getBatchNo();
    }

    //Resets all totals
    public synchronized void resetTotals()throws Exception{
         // All five tallies are cleared, but the stored entries and the batch number stay as they
         // are.
         transactionLog.setCreditNoTrans(0);
         transactionLog.setDebitNoTrans(0);
         transactionLog.setTotalCredits(0L);
         transactionLog.setTotalDebits(0L);
         transactionLog.setDeclinedNoTrans(0);
         writeEncrypted();
    }

    //Updates Batch Number
    public void updateBatchNumber(int batchNumber)throws Exception{
         // The new batch number replaces the old one, and the change is written straight to both
         // encrypted files.
         transactionLog.setBatchNo(batchNumber);
         writeEncrypted();
    }

	//INPUT: field-represents field name(tag) to be searched, str-represent whole XML string from which we want a field value or and nested XML string
    //RETURNS: if field not found, empty string is returned. If field is found, its value is returned which can be xml string or simple value
    public static String extractField(String field, String str){
        // The start marker is the bare field name, and the end marker is a table entry followed by
        // the field name. Only the first occurrence of each is used.
        String start = "" + field + "";
        String end   = strings[12] + field + "";
        int startIndex = str.indexOf(start);
        int stopIndex = str.indexOf(end);
    
        // A missing start or end gives an empty string. When the end is found before the start
        // ends, substring throws StringIndexOutOfBoundsException.
        if(startIndex==-1 || stopIndex==-1){         
            return "";
        }
        // Returns only the text strictly between the end of the first field name and the start of
        // the end marker, so nested markup is returned as-is.
        String mystr = str.substring(startIndex+start.length(), stopIndex);
        return mystr;
    }
    
	  //INPUT: field represents field name(tag) to be searched, newVal is new value to be assigned to field, str represent whole XML string in which the field's value is replaced  
     public static String updateField(String field, String newVal, String str){
        String start = "" + field + "";
        String end   = strings[36] + field + "";
        int startIndex = str.indexOf(start);
        int stopIndex = str.indexOf(end);
    
        // When either marker is missing, the input comes back unchanged, so the caller cannot tell
        // "not found" from "no change".
        if(startIndex==-1 ||  stopIndex==-1){         
            return str;
        }
        String left = "";
        String right = "";
        // left keeps everything up to and including the first field name, and right keeps
        // everything from the end marker on, so only the old value between them is replaced.
        left = str.substring(0, startIndex + start.length());
        right = str.substring(stopIndex , str.length());

        return (left + newVal + right);
    }

    //Writes object as XML to file
    public void write()throws Exception{
        FileOutputStream fos=null;
        OutputStreamWriter out=null;
       
        try{
            // Opening the stream truncates the main log at once, so a failure while marshalling
            // leaves a partial or empty file.
            fos=new FileOutputStream(logFilePath);
            out=new OutputStreamWriter(fos,strings[21]);
            try{
                getMarshalYeseftTransactionLogObject(transactionLog, out);
                out.flush();
                out.close();
                // The streams may be closed here and then again in finally; closing a stream that
                // is already closed has no effect.
                if(fos!=null)
               fos.close();
            }
            catch(Exception e){
              throw e;
            }
        }
        catch(Exception e){
            logger.error(strings[63]);
            throw e;
        }
        finally{
            if(out!=null)
            out.close();
            if(fos!=null)
            fos.close();
        }       
    }
    
    /**
     * Same as write(), but the plain XML goes to the path the caller gives, with its own error
     * message.
     */
    public void write(String file1)throws Exception{
        FileOutputStream fos=null;
        OutputStreamWriter out=null;
       
        try{
            fos=new FileOutputStream(file1);
            out=new OutputStreamWriter(fos,strings[21]);
            try{
                getMarshalYeseftTransactionLogObject(transactionLog, out);
                fos.flush();
                out.flush();
                out.close();
                if(fos!=null)
               fos.close();
            }
            catch(Exception e){
              throw e;
            }
        }
        catch(Exception e){
            logger.error(strings[48]);
            throw e;
        }
        finally{
            if(out!=null)
            out.close();
            if(fos!=null)
            fos.close();
        }       
    }
    
    /**
     * Seeds the given file with the bytes of the template at base name plus a suffix. IO errors
     * are printed and logged but not thrown, so the target can stay empty.
     */
    void copyDataToTxnLogFile(File file){
   
            try(InputStream inStream = new FileInputStream(baseName+strings[27]))
                {
                    try (OutputStream outStream = new FileOutputStream(file)) {

                        byte[] buffer = new byte[1024];

                        int length;
                        //copy the file content in bytes 
                        while ((length = inStream.read(buffer)) > 0){

                            outStream.write(buffer, 0, length);

                        }
                        outStream.flush();

                    }

                }
            
            catch(IOException e){
                e.printStackTrace();
                logger.error(strings[50]);
            }
    }

    /**
     * Moves both log files aside under one timestamp suffix, so the broken pair can still be
     * examined after they are reseeded.
     */
    void createBackUpFile(){
        // This notice is logged at error level, the level this class uses for all its messages.
        logger.error(strings[61]);
        File inFileobj = null; File outFileobj = null;
        try{
            backupDateFormat = new SimpleDateFormat(strings[55]);
            backupDate = new Date();
            this.backupStamp = backupDateFormat.format(backupDate);
           
                // back up the transaction log file first

                String backUpFilePath = logFilePath+ "" + backupStamp;
               
                inFileobj = new File(logFilePath);
                outFileobj = new File(backUpFilePath);
                outFileobj.createNewFile();
                // Each file is copied before it is deleted, so its contents exist under the
                // stamped name before the original goes.
                copyData(logFilePath, backUpFilePath );
                            
                inFileobj.delete();
                
                // back up the backup log file
                
                inFileobj = new File(backupLogFilePath);
                backUpFilePath = backupLogFilePath+ "" + backupStamp;
               
                outFileobj = new File(backUpFilePath);
                outFileobj.createNewFile();
                copyData(backupLogFilePath, backUpFilePath );
                                            
                inFileobj.delete();
                                  

        }
        catch(Exception e){
            // Any failure is only logged, and loadEncrypted goes on to recreate the files either
            // way.
            logger.error(strings[29]);
        }
        finally{
        outFileobj = null;inFileobj = null;
        }
    }
    
    
   @SuppressWarnings("empty-statement")
    public void loadEncrypted() throws Exception {
        
            ArrayList kivarray;   
            File file=null;
            InputSource inputSource;       
            CipherInputStream cipherInputStream=null;
            InputStreamReader inStreamReader=null;
            FileInputStream fs=null;
            Cipher m_decryptCipher ;
                 
            file=new File(logFilePath);
            
            // A missing main log is created and seeded from the template, and no decryption is
            // tried on it in this pass.
            if(!file.exists()){
                logger.error(strings[69]);

                file.createNewFile();
                copyDataToTxnLogFile(file);
            }
            else{
        try{

            try{
            // If opening fails, only the permission bits are changed; fs stays null and the
            // following steps run with it, so any resulting exception is counted below.
            fs=new FileInputStream(logFilePath);              
            }
            catch(FileNotFoundException e){
                logger.error(strings[2]);

                file.setReadable(true);
                file.setWritable(true);
                file.setExecutable(true);                
            }
            m_decryptCipher = getCipher();
            // getKey gives the raw key bytes; getDeskeydata returns the IV at index 0 and the
            // 16-byte cipher key at index 1.
            byte[] deskeydata = getKey(secretB,secretA,baseName,logger);
            kivarray = getDeskeydata(deskeydata);
            byte[] deskey = (byte[]) kivarray.get(1);
            IvParameterSpec iv = (IvParameterSpec) kivarray.get(0);
            m_decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deskey, strings[65]), iv);
            
            // The read path is file, then Base64 decoding, then decryption, then text decoding,
            // then the XML unmarshal, which mirrors how writeEncrypted layers its output.
            cipherInputStream = getCipherInputStream(fs,m_decryptCipher);
            inStreamReader = new InputStreamReader(cipherInputStream, strings[44]);
            inputSource = new InputSource(inStreamReader);
            inputSource.setEncoding(strings[21]);   
            transactionLog=getYeseftTransactionLogObject(inputSource); 
            
            }catch(Exception e){ 
                
            logger.error(strings[39]);
            // A bad key, a bad file or a bad parse in this pass each add exactly one failure.
            failureCount++;
            }
        	finally{
                  // The streams are closed one at a time. Only FileNotFoundException is rethrown
                  // to the outer catch, and it is just logged there, so a close error never
                  // escapes this method.
                  try{
                    try{
                        if(fs!=null){
                        fs.close();
                        }
                    }catch(FileNotFoundException fnf){
                       throw fnf;
                    }
                    try{
                        if(inStreamReader!=null){
                        inStreamReader.close();
                        }
                    }catch(FileNotFoundException fnf){
                       throw fnf;
                    }
                    try{
                        if(cipherInputStream!=null){
                        cipherInputStream.close();
                        }
                    }catch(FileNotFoundException fnf){
                       throw fnf;
                    }
                  }catch(Exception ex){
                      logger.error(strings[1]);
                  }
                }
            }
        // The backup file goes through the same steps as the main file: create and seed it if
        // missing, otherwise try to decrypt it and count a failure.
        File backupFile = new File(backupLogFilePath);
       
        try{
            if(!backupFile.exists()){
            logger.error(strings[45]);
            backupFile.createNewFile();
            copyDataToTxnLogFile(backupFile);
            }
            else{
        // Earlier streams are cleared so the finally below only closes what this pass opened.
        fs = null;
        cipherInputStream = null;
        inputSource = null;
        inStreamReader = null;
        try{

           try{
           fs=new FileInputStream(backupLogFilePath);              
           }
           catch(FileNotFoundException e){
               logger.error(strings[66]);
               backupFile.setReadable(true);
               backupFile.setWritable(true);
               backupFile.setExecutable(true);                
           }
           m_decryptCipher = getCipher();
           byte[] deskeydata = getKey(secretB,secretA,baseName,logger);
           kivarray = getDeskeydata(deskeydata);
           byte[] deskey = (byte[]) kivarray.get(1);
           IvParameterSpec iv = (IvParameterSpec) kivarray.get(0);
           m_decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deskey, strings[49]), iv);
            cipherInputStream = getCipherInputStream(fs,m_decryptCipher);
            inStreamReader = new InputStreamReader(cipherInputStream, strings[21]);
            inputSource = new InputSource(inStreamReader);
            inputSource.setEncoding(strings[21]);   
            transactionLog=getYeseftTransactionLogObject(inputSource); 
       }catch(Exception e){ 
           logger.error(strings[42]);
           failureCount++;
       }
       finally{
                  try{
                    try{
                        if(fs!=null){
                        fs.close();
                        }
                    }catch(FileNotFoundException fnf){
                       throw fnf;
                    }
                    try{
                        if(inStreamReader!=null){
                        inStreamReader.close();
                        }
                    }catch(FileNotFoundException fnf){
                       throw fnf;
                    }
                    try{
                        if(cipherInputStream!=null){
                        cipherInputStream.close();
                        }
                    }catch(FileNotFoundException fnf){
                       throw fnf;
                    }
                  }catch(Exception ex){
                      logger.error(strings[17]);
                  }
                }
            }
        }
        catch(FileNotFoundException e){
            throw e;
        }
        
       InputSource ip;
       FileInputStream fis;
       Cipher dcrptCipher;

       // The test is for exactly two, so a fresh instance resets only when both files fail in the
       // same call. Both are then moved aside and reseeded from the template, and the passes below
       // read the new copies.
       if(failureCount == 2){
            logger.error(strings[33]);
            
            createBackUpFile();
            
            File file1 = new File(logFilePath);
            file1.createNewFile();
            copyDataToTxnLogFile(file1);
          
            File file2 = new File(backupLogFilePath);
            file2.createNewFile();
            copyDataToTxnLogFile(file2);
       }
         
       //try-catch and finally block to decrypt file using txn log file and secrets
       fis = null;
       cipherInputStream = null;
       inStreamReader = null;
       ip = null;
       // Decodes the main log again. On failure, the backup's bytes are copied over the main file
       // and the backup path is handed to load.
       try{
           try{
           fis=new FileInputStream(logFilePath);               
           }
           catch(FileNotFoundException e){
               logger.error(strings[67]);
               file.setReadable(true);
               file.setWritable(true);
               file.setExecutable(true);                
           }
           dcrptCipher = getCipher();
           byte[] dskeydata = getKey(secretB,secretA,baseName,logger);
           kivarray = getDeskeydata(dskeydata);
           byte[] deskey = (byte[]) kivarray.get(1);
           IvParameterSpec iv = (IvParameterSpec) kivarray.get(0);
           dcrptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deskey, strings[49]), iv);
            cipherInputStream = getCipherInputStream(fis,dcrptCipher);
            inStreamReader = new InputStreamReader(cipherInputStream, strings[21]);
            ip = new InputSource(inStreamReader);
            ip.setEncoding(strings[21]);   
            transactionLog=getYeseftTransactionLogObject(ip); 
       }catch(Exception e){ 
           logger.error(strings[28]);
           // copyData logs its own IO errors instead of throwing, so load still runs even when the
           // copy did not happen.
           copyData(backupLogFilePath, logFilePath);
           // load reads the named file through a FileReader straight into unmarshal, without the
           // Base64 and cipher layers used above.
           load(backupLogFilePath);                    
       }
       finally{
                  try{
                    try{
                        if(fis!=null){
                        fis.close();
                        }
                    }catch(FileNotFoundException fnf){
                       throw fnf;
                    }
                    try{
                        if(inStreamReader!=null){
                        inStreamReader.close();
                        }
                    }catch(FileNotFoundException fnf){
                       throw fnf;
                    }
                    try{
                        if(cipherInputStream!=null){
                        cipherInputStream.close();
                        }
                    }catch(FileNotFoundException fnf){
                       throw fnf;
                    }
                  }catch(Exception ex){
                      logger.error(strings[26]);
                  }
                }
       
       fis = null;
       cipherInputStream = null;
       inStreamReader = null;
       // Decodes the backup log. On failure, the main file is copied over the backup and load
       // reads the main path, so a success here replaces the log set by the previous pass.
       try{
           try{
           fis=new FileInputStream(backupLogFilePath);               
           }
           catch(FileNotFoundException e){
               logger.error(strings[56]);
               file.setReadable(true);
               file.setWritable(true);
               file.setExecutable(true);                
           }
           dcrptCipher = getCipher();
           byte[] dskeydata = getKey(secretB,secretA,baseName,logger);
           kivarray = getDeskeydata(dskeydata);
           byte[] deskey = (byte[]) kivarray.get(1);
           IvParameterSpec iv = (IvParameterSpec) kivarray.get(0);
           dcrptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deskey, strings[49]), iv);
            cipherInputStream = getCipherInputStream(fis,dcrptCipher);
            inStreamReader = new InputStreamReader(cipherInputStream, strings[21]);
            ip = new InputSource(inStreamReader);
            ip.setEncoding(strings[21]);   
            transactionLog=getYeseftTransactionLogObject(ip); 
       }catch(Exception e){ 
           logger.error(strings[11]);
           copyData(logFilePath, backupLogFilePath);
           load(logFilePath);                    
       }
       finally{
                  try{
                    try{
                        if(fis!=null){
                        fis.close();
                        }
                    }catch(FileNotFoundException fnf){
                       throw fnf;
                    }
                    try{
                        if(inStreamReader!=null){
                        inStreamReader.close();
                        }
                    }catch(FileNotFoundException fnf){
                       throw fnf;
                    }
                    try{
                        if(cipherInputStream!=null){
                        cipherInputStream.close();
                        }
                    }catch(FileNotFoundException fnf){
                       throw fnf;
                    }
                  }catch(Exception ex){
                      logger.error(strings[9]);
                  }
                }
    }
   
     /**
      * When parsing fails, transactionLog is left unchanged. The stack trace is printed only if
      * closing the reader in the catch also fails, for example when the reader was never opened
      * and fr is null.
      */
     void load(String baukp) {
        FileReader fr=null;
        InputSource objectReader = null;
        try{    
            fr = new FileReader(baukp);
            objectReader = new InputSource(fr);
            objectReader.setEncoding(strings[21]);
            transactionLog = YESEFTTransactionLog.unmarshal(objectReader);
            fr.close();
        }catch(Exception e){
            try{
                fr.close();
            }
            catch (Exception ex){
		e.printStackTrace();
            }         
        }finally{
            if(fr!=null)
                try {
                    fr.close();
                } catch (Exception ex) {}
             // Clearing the local has no effect outside this method.
             objectReader = null;
        }
     }
     
     /**
      * Replaces the destination's contents with the source's bytes. Errors are logged and not
      * thrown, so callers carry on whether or not the copy worked.
      */
     void copyData(String src, String dst){              
            String srcpath = src; 
            String dstpath = dst;         
        
        try{ 
            
            try(RandomAccessFile r = new RandomAccessFile(dstpath, strings[32]))
                {
                    // The destination is first cut to zero length through RandomAccessFile, and
                    // the FileOutputStream opened below also truncates on open. A missing source
                    // therefore still leaves the destination empty.
                    r.setLength(0);

                    try(InputStream inStream = new FileInputStream(new File(srcpath)))
                    {
                        try (OutputStream outStream = new FileOutputStream(new File(dstpath))) {

                            byte[] buffer = new byte[1024];

                            int length;
                            //copy the file content in bytes 
                            while ((length = inStream.read(buffer)) > 0){

                                outStream.write(buffer, 0, length);

                            }

                           outStream.flush();

                        }

                    }

                }
            }
            
            
            catch(IOException e){
                logger.error(strings[68]);
            }
     }
     
      
    //Encrypts the log and writes it to the log file and to the backup log file
    public void writeEncrypted() throws Exception{

         {
            Cipher m_encryptCipher ;
            // Opening the stream truncates the main log before the key is derived, so a key
            // failure leaves it empty.
            try(FileOutputStream fos=new FileOutputStream(logFilePath)){
                      m_encryptCipher = getCipher();
                      byte[] enskeydata = getKey(secretB,secretA,baseName,logger);
                      ArrayList<Object> enkv = getDeskeydata(enskeydata);
                      byte[] enkey = (byte[]) enkv.get(1);
                      IvParameterSpec ivParameterSpec = (IvParameterSpec) enkv.get(0);
                      m_encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(enkey, strings[49]), ivParameterSpec);          
                      // The write path is writer, then encryption, then Base64 encoding, then the
                      // file, which is the reverse of the read path in loadEncrypted.
                      CipherOutputStream cipherOuputStream  = getCipherOuputStream(fos,m_encryptCipher);  
                      
                      try(OutputStreamWriter writer = new OutputStreamWriter(cipherOuputStream, strings[21])){
                      getMarshalYeseftTransactionLogObject(transactionLog,writer);             
                      writer.flush();
                      // The writer is flushed before the descriptor sync so that text buffered in
                      // the writer reaches the cipher stream first. The writer's try block then
                      // closes the whole chain when it ends.
                      fos.getFD().sync();
                      fos.flush();
                      }
              } 
              catch(Exception e){
                    logger.error(strings[5]+e.getMessage());
                    throw e;
                }
         }
         {
            Cipher m_encryptCipher ;
            // Same steps as the main-file block above, with its own error message. It runs only
            // after the main file was written without an exception.
            try(FileOutputStream fos=new FileOutputStream(backupLogFilePath)){
                      m_encryptCipher = getCipher();
                      byte[] enskeydata = getKey(secretB,secretA,baseName,logger);
                      ArrayList<Object> enkv = getDeskeydata(enskeydata);
                      byte[] enkey = (byte[]) enkv.get(1);
                      IvParameterSpec ivParameterSpec = (IvParameterSpec) enkv.get(0);
                      m_encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(enkey, strings[49]), ivParameterSpec);          
                      CipherOutputStream cipherOuputStream  = getCipherOuputStream(fos,m_encryptCipher);  
                      
                      try(OutputStreamWriter writer = new OutputStreamWriter(cipherOuputStream, strings[21])){
                      getMarshalYeseftTransactionLogObject(transactionLog,writer);             
                      writer.flush();
                      fos.getFD().sync();
                      fos.flush();
                      }
              } 
              catch(Exception e){
                    logger.error(strings[24]+e.getMessage());
                    throw e;
                }
         }
            
    }
     
     /*********************************************************************************************
******************************METHODS TO GENERATE SECRET KEYS**********************************
*********************************************************************************************/

/**************************************************************************
 * getKey: Generates the key used to encrypt/decrypt the transaction log files
 * @param strInput
 * @param strFrame
 * @param baseName
 * @param logger
 **************************************************************************/
public static synchronized byte[] getKey(String strInput, String strFrame,String baseName, Logger logger) throws Exception{
      // secretB arrives as strInput and secretA as strFrame, and generateFEK uses them as the two
      // frame parts. A null hex string from generateKey makes fromString throw a
      // NullPointerException.
      String strFEK = null;
          strFEK = generateKey(baseName,strInput, strFrame,logger);      
        byte[] tempKey = fromString(strFEK);
        return tempKey;
}

/**********************************************
 * generateKey: Generates the key as a hex string from the key store secrets and the properties file
 * @param baseName
 * @param strInput
 * @param strFrame
 * @param logger
 **********************************************/
private static synchronized String generateKey(String baseName,String strInput, String strFrame,Logger logger) throws Exception{
 // Builds the file encryption key as a hex string. Any failure caught here is logged and leaves
 // the result null, which getKey then has to handle.
 String fek = null;
         FileInputStream fis = null;
   
         try{       
             String keyComponent1,keyComponent2,encodedComponent;
             keyComponent1 = keyComponent2 = encodedComponent = null;
             // Properties are read from the base name plus a fixed suffix, so each base name can
             // carry its own key material.
             String propertiesFile = baseName+strings[54];
             Properties props = new Properties();
             fis = new FileInputStream(propertiesFile);
             props.load(fis);

             // A missing mode property defaults to an empty string, so blank and absent both
             // select the first branch.
             String mode = props.getProperty(strings[57], "");
             if (mode.trim().equals("")) {
                 // Both encrypted key parts come from the key store by alias, and the third part
                 // is an optional property decoded from Base64. If that property is blank,
                 // encodedComponent stays null and generateFEK returns null.
                 keyComponent1 = getSecretKey(strings[4],baseName, logger);
                 keyComponent2 = getSecretKey(strings[3],baseName, logger);              
                String encodedValue = props.getProperty(strings[16], "");
                if(encodedValue!=null && !encodedValue.trim().equals(""))
                encodedComponent = new String(Base64.decode(encodedValue));
             } else if (mode.trim().equals("")) {
                 keyComponent1 = getSecretKey(strings[58],baseName, logger);
                 keyComponent2 = getSecretKey(strings[47],baseName, logger);
                 String encodedValue = props.getProperty(strings[41], "");
                 if(encodedValue!=null && !encodedValue.trim().equals(""))
                 encodedComponent = new String(Base64.decode(encodedValue));
             }   
             // The two key store values become the encrypted FEKMEK and FEK, and the decoded
             // property becomes the key component.
             fek = generateFEK(keyComponent1, keyComponent2, encodedComponent, strInput, strFrame);
             
             fis.close();
         } catch(Exception e){
             logger.error(strings[31]);
             fis.close();
         }finally{

             if(fis != null)
                 fis.close();
         }       
     return fek;
} 

/*
* PRIVATE METHOD USED TO DERIVE THE FILE ENCRYPTION KEY (FEK)
* INPUTS: ENC_FEKMEK, ENC_FEK, KEY COMPONENT, FRAME PART 1, FRAME PART 2
*/    
private static synchronized String generateFEK(String enFEKMEK, String enFEK, String KEK_Component, String KEKFRAMEP1, String KEKFRAMEP2) throws Exception
{  
	// Decrypts in two stages: a master key built from the two frame parts and the key component
	// decrypts the FEKMEK, then a master key built from the FEKMEK bytes decrypts the FEK, which
	// is returned as uppercase hex.
	String FEK = null;
	String FEKMEK = null;
	
	try{
	    // Any null or blank encrypted value or key component returns null at once. The frame parts
	    // are not checked here.
	    if(enFEKMEK == null || enFEKMEK.equals("") || enFEKMEK.trim().equals("") ||  enFEK == null || enFEK.equals("") ||  enFEK.trim().equals("") || KEK_Component == null || KEK_Component.trim().equals("")  )
         return FEK;
                         
    //     MASTER ENCRYPTION KEY (MEK) FROM THE KEY ENCRYPTION KEY BUILT OF THE FRAME PARTS AND THE KEY COMPONENT
       byte[] MEK = CryptUtils.getMasterKey(CryptUtils.getKey(KEKFRAMEP1, KEKFRAMEP2, KEK_Component));

       //       DECODE THE ENCRYPTED FEKMEK TO BYTES
        byte[] enFEKMEKBytes = fromString(enFEKMEK);  
      // The inputs are hex text, so they are turned into bytes before decryption, and the result
      // is turned back into hex at the end.
      byte[] FEKMEKByte = CryptUtils.decrypt(enFEKMEKBytes, MEK,Cipher.DECRYPT_MODE); 

      FEKMEK = toString(FEKMEKByte);     

      //master key from fekmek
      byte[] fekmekMEK = CryptUtils.getMasterKey(FEKMEKByte);      
      
      //DECRYPT THE ENCRYPTED FEK WITH THE MASTER KEY FROM FEKMEK
      byte[] enFEKBytes = fromString(enFEK);      
      byte[] FEKByte = CryptUtils.decrypt(enFEKBytes, fekmekMEK, Cipher.DECRYPT_MODE);

        FEK = toString(FEKByte); 
     
    }catch(Exception e){ 
        throw e;
    }  
	return FEK;
}

/**
 * Returns the secret stored under alias as uppercase hex, or null on any failure. A missing alias
 * makes ks.getKey return null, and the NullPointerException that follows lands in the last catch.
 */
private static synchronized String getSecretKey(String alias, String baseName, Logger logger){
    String secretKey = null;
    FileInputStream fis = null;
    String password;    
    
    try {            
        if (alias != null) {

            // The key store password is generated from a file named after the base name and is not
            // stored in this class.
            TrustStrorePwd trustStorePwd = new TrustStrorePwd(baseName+strings[15]);
            DecimalFormat df = new DecimalFormat(strings[64]);
            fis = new FileInputStream(baseName+strings[60]);
            password = trustStorePwd.generateTrustStorePassword();
            KeyStore ks = KeyStore.getInstance(strings[59]);
            // The key store type and file path both come from the string table, and the path is
            // prefixed with the base name.
            ks.load(fis, password.toCharArray());
            
            // The entry is read with a null protection password, so only entries stored that way
            // can be recovered.
            SecretKey key = (SecretKey) ks.getKey(alias, null);
           
            byte[] keyBytes = key.getEncoded();
            // encode gives lowercase hex, and it is uppercased here, which is the case toString
            // uses. fromDigit accepts either case anyway.
            secretKey = encode(keyBytes).toUpperCase();
            fis.close();
            }
         
     } catch (KeyStoreException ex) {
            logger.error(strings[37]);
     } 
      catch (UnrecoverableKeyException ex) {
            logger.error(strings[0]);
      } 
      catch (FileNotFoundException ex) {
            logger.error(strings[43]);
      }
      catch (NoSuchAlgorithmException ex) {
              logger.error(strings[14]);
      }
      catch (CertificateException ex) {
              logger.error(strings[46]);
      }
      catch (IOException ex) {
              logger.error(strings[34]);
      }
      catch (Exception e) {
              logger.error(strings[23]);
      }
      finally{
      if(fis != null)
      try {
       fis.close();
      } catch (Exception ex) {}
      }
    return secretKey;
    }

/**
 * Turns each byte into two lowercase hex digits, high nibble first. For example, byte -89 masks to
 * 167, whose nibbles 10 and 7 give "a7".
 */
public static synchronized String encode(byte[] buf) {
                        // Char array needed in the encoding process
        char[] tabResourceChar = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
                'b', 'c', 'd', 'e', 'f'};
        StringBuilder sb = new StringBuilder(2 * buf.length);

        for(int i = 0; i < buf.length; ++i) {
            // Masking with 255 undoes sign extension, so negative bytes index the table correctly.
            int b = buf[i] & 255;
            sb.append((char)tabResourceChar[b >> 4]);
            sb.append((char)tabResourceChar[b & 15]);
        }

        return sb.toString();
    }

/**
 * Uppercase counterpart of encode over a sub-range. For byte -89, the sign-extended int shifted
 * right by 4 and masked gives 10, so the output is "A7".
 */
public static synchronized String toString(byte[] array, int offset, int len) {
        char[] buf = new char[len * 2];
        int j = 0;

        for(int i = offset; i < offset + len; ++i) {
            byte byteValue = array[i];
            buf[j++] = hexDigits[byteValue >>> 4 & 0xF];
            buf[j++] = hexDigits[byteValue & 0xF];
        }

        return new String(buf);
    }

public static synchronized String toString(byte[] array) {
        return toString(array, 0, array.length);
    }

/**
 * Inverse of the hex encoders. An odd-length string takes its first digit as a byte by itself:
 * "ABC" gives length 2 and bytes 0x0A and 0xBC.
 */
public static synchronized byte[] fromString(String hexStr) {
        int len = hexStr.length();
        byte[] array = new byte[(len + 1) / 2];
        int i = 0;
        int j = 0;

        if(len % 2 == 1) {
            array[j++] = (byte)fromDigit(hexStr.charAt(i++));
        }

        while(i < len) {
            array[j++] = (byte)((fromDigit(hexStr.charAt(i++)) << 4) | fromDigit(hexStr.charAt(i++)));
        }

        return array;
    }

/**
 * Accepts the ASCII digits '0' to '9' and the letters 'A' to 'F' and 'a' to 'f'; any other
 * character throws IllegalArgumentException with the character added to the message.
 */
public static synchronized int fromDigit(char ch) {
        if(ch >= 48 && ch <= 57) {
            return ch - 48;
        } else if(ch >= 65 && ch <= 70) {
            return ch - 65 + 10;
        } else if(ch >= 97 && ch <= 102) {
            return ch - 97 + 10;
        } else {
            throw new IllegalArgumentException(strings[22] + ch);
        }
    }

private static synchronized Cipher getCipher() throws Exception{
        // A new Cipher is made on each call, so concurrent encryptions and decryptions never share
        // cipher state.
        Cipher m_decryptCipher =Cipher.getInstance(strings[10]);
        return m_decryptCipher;
}

/**
 * Splits the key bytes into a 16-byte cipher key and a 16-byte IV. The input must be at least 20
 * bytes long, or the second arraycopy throws.
 */
private static synchronized ArrayList<Object> getDeskeydata(byte[] deskeydata)throws Exception{
        ArrayList<Object> list = new ArrayList<>();
        byte[] salt = new byte[16];
        byte[] iv = new byte[16];
        // The 16-byte salt is built from bytes 0 to 2, then 17 to 19, then 3 to 12 of the key
        // data, which fills salt positions 0 to 15 exactly.
        System.arraycopy(deskeydata, 0, salt, 0, 3);
        System.arraycopy(deskeydata, 17, salt, 3, 3);
        System.arraycopy(deskeydata, 3, salt, 6, 10);
        MessageDigest sha = MessageDigest.getInstance(strings[62]);
        sha.update(salt);
        byte[] digest = sha.digest();
        // The IV is digest bytes 16 to 31, so the digest algorithm must produce at least 32 bytes
        // or arraycopy throws.
        System.arraycopy(digest, 16, iv, 0, 16);
        // The list order matters: callers cast index 0 to IvParameterSpec and index 1 to byte[].
        list.add(new IvParameterSpec(iv));
        // The cipher key is the first 16 bytes of the key data; those bytes also feed the salt, so
        // key and IV come from the same input.
        list.add(Arrays.copyOf(deskeydata,16));
        return list;

}

private static synchronized CipherInputStream getCipherInputStream(FileInputStream fis, Cipher decryptCipher ) throws Exception{
        // Base64 decoding sits between the file and the cipher, so the file holds text and the
        // cipher sees raw ciphertext.
        return (CipherInputStream) new CipherInputStream(new Base64.InputStream(fis,0),decryptCipher);
}

private static synchronized CipherOutputStream getCipherOuputStream(FileOutputStream fis, Cipher decryptCipher ) throws Exception{
        // The Base64 stream sits under the cipher, so ciphertext is written to the file as Base64
        // text.
        return (CipherOutputStream) new CipherOutputStream(new Base64.OutputStream(fis,1),decryptCipher);
}

private static synchronized YESEFTTransactionLog getYeseftTransactionLogObject(InputSource inputSource) throws Exception{
        return YESEFTTransactionLog.unmarshal(inputSource);
}

private static synchronized  void getMarshalYeseftTransactionLogObject(YESEFTTransactionLog transactionLog,OutputStreamWriter out ) throws Exception{
        transactionLog.marshal(out);
}
    /**
     * Uppercase digits used by toString; encode has its own lowercase table.
     */
    private static final char[] hexDigits = {
        '0','1','2','3','4','5','6','7','8','9' ,'A','B','C','D','E','F'
    };
    public static int debugFlag = 0;
    /**
     * Holds the 70 decoded literals indexed throughout the class; it is filled once by the static
     * block before any instance exists.
     */
    private static final String[] strings;

    // Decodes the string table: two blocks of length-prefixed chunks, each char XOR-ed with a 7-value key
    static 
    {
        String[] decoded = new String[70];
        int count = 0;
        String block = "";
        int length = "".length();
        // The first chunk's length comes from this initial value. Each later chunk's length is the
        // character that comes just before it in the block.
        char chunkLength = '\'';
        int position = -1;
        boolean lastBlock = false;
        while (true) {
            // The increment moves past the length character, so the chunk starts right after it.
            // For the first chunk it moves from -1 to 0.
            position++;
            char[] chars = block.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask depends on the character's position within its chunk and cycles every
                // seven characters, restarting for each chunk.
                switch (k % 7) {
                    case 0:
                        mask = 46;
                        break;
                    case 1:
                        mask = 70;
                        break;
                    case 2:
                        mask = 76;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    case 4:
                        mask = 50;
                        break;
                    case 5:
                        mask = 86;
                        break;
                    default:
                        mask = 85;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            // Interning makes equal decoded strings share one instance. count must stay below 70,
            // the size of the array.
            decoded[count++] = new String(chars).intern();
            // After the chunk, position lands on the next length character; the loop continues
            // while that index is still inside the block.
            if ((position += chunkLength) < length) {
                chunkLength = block.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // When the first block is used up, the loop switches to the second block with its own
            // first-chunk length, and stops after the second block ends.
            lastBlock = true;
            block = "";
            length = "".length();
            chunkLength = '4';
            position = -1;
        }
        strings = decoded;
    }
}
