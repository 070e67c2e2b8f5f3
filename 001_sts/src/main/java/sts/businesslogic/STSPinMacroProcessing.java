package sts.businesslogic;

import java.util.Vector;

/**
 Interface for Software PIN Pad Macro processing.
 */
public interface STSPinMacroProcessing 
{
   /** Version for this interface. This is "STS Online PIN Macro Processing Interface 1.00 24/05/2006".*/
   public static final String VERSION = "STS Online PIN Macro Processing Interface 1.00 24/05/2006";

   /**
    Called at the start of Online PIN processing prior to the command being passed to the smart card reader.
    The return value is the command that will be passed to the smart card reader.
    @param command The command that will be sent to the smart card reader.
    @return The data to be passed to the smart card reader. return null to leave the
    data as unaltered by the pre-processing.*/
   byte[] preProcess(Vector command);

   /**
    Called after Online PIN processing, prior to the data being passed to the application logic, when
    the smart card reader has returned.
    The return value is the data that will be passed to the application logic.
    @param data The data that will be passed to the application logic.
    @return The data to be passed to the application logic.
    If null the data is not altered.*/
   byte[] postProcess(byte[] data);
}
