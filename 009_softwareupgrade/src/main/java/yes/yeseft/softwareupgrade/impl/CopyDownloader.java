/*
 * Copies one named file from a source folder into a target folder and returns the copy as a
 * one-element array, or null after logging any failure. The folders and file name must be set
 * before download is called. The merchant, terminal, version and instance setters accept and drop
 * their values, and the stored progress tracker is not updated here.
 */
package yes.yeseft.softwareupgrade.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import yes.yeseft.softwareupgrade.Downloader;
import yes.yeseft.softwareupgrade.ProgressTracker;

public class CopyDownloader implements Downloader{
  
  String fromDir;
  String toDir;
  String fileName;
  ProgressTracker progressTracker;

  Log logger = LogFactory.getLog(CopyDownloader.class);

  public File[] download(){
    File retVal[];
    File fromDir=new File(this.fromDir);
    File toDir=new File(this.toDir);
    File fromFile=new File(fromDir,fileName);
    File toFile=new File(toDir,fileName);
    try{
      // Both streams close when the block ends, even on error; opening the output truncates
      // toFile, so a file copied onto itself ends up empty.
      try (InputStream is=new BufferedInputStream(new FileInputStream(fromFile));
           OutputStream os=new BufferedOutputStream(new FileOutputStream(toFile));){
        byte buff[]=new byte[8192];
        int i;
        // Only the i bytes just read are written: a 20000-byte file goes out as 8192, 8192 and
        // 3616 bytes.
        while((i=is.read(buff))!=-1){
          os.write(buff,0,i);
        }
        retVal=new File[1];
        retVal[0]=toFile;
      }
      return retVal;
    }catch(Exception e){
      logger.error("Exception in download",e);
      return null;
    }
  }

  public String getFromDir(){
    return fromDir;
  }

  public void setFromDir(String fromDir){
    this.fromDir=fromDir;
  }

  public String getToDir(){
    return toDir;
  }

  public void setToDir(String toDir){
    this.toDir=toDir;
  }

  public String getFileName(){
    return fileName;
  }

  public void setFileName(String fileName){
    this.fileName=fileName;
  }

  public ProgressTracker getProgressTracker(){
    return progressTracker;
  }

  public void setProgressTracker(ProgressTracker progressTracker){
    this.progressTracker=progressTracker;
  }

  public void setMerchantID(String mid){
  }

  public void setTerminalID(String tid){
  }

  public void setVersionNo(String version){
  }

  public void setInstanceDir(String instanceDir){
  }
}
