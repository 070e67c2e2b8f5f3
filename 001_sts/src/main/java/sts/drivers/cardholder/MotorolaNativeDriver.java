/*
 * Provides one shared driver object for a card reader's native functions, and falls back to a
 * non-functional driver when the native library cannot be set up. getInstance calls
 * STSMotorolaNativeDriver.initialise and then nativeInitialise. It decodes the integer result
 * through InitialisationResult and, on anything but SUCCESS, replaces the native object with
 * STSMotorolaDummyDriver. The nested holder classes give the native methods writable
 * out-parameters and fixed-size character buffers. ResponseCode, InitialisationResult and CardInum
 * each keep a static Hashtable from int value to constant, so forValue can turn a raw native
 * integer back into a named object.
 */
package sts.drivers.cardholder;

import java.util.Hashtable;

import sts.logging.application.STSAppLog;

/**
 * Abstract class defining the native methods of a Motorola driver class.
 *
 * The method getInstance() returns a MotorolaNativeDriver instance, 
 *   using a non-functional driver if the driver cannot be initalised.
 *
 */
public abstract class MotorolaNativeDriver {

   // Access to the STSLogger for writing log files
   private static STSAppLog staticLog = STSAppLog.getLogger(
            MotorolaNativeDriver.motorolaNativeDriverClass==null? 
               (MotorolaNativeDriver.motorolaNativeDriverClass = classForName("sts.drivers.cardholder.MotorolaNativeDriver")):
               MotorolaNativeDriver.motorolaNativeDriverClass);

   /**
    * The single driver shared by every caller. It is null until the first getInstance and is never
    * cleared afterwards.
    */
   private static MotorolaNativeDriver instance = null;   
   
   // Length of the string buffers in the native structures
   private static final int MAX_STRING_LEN = 260;
   
   /** Create an instance of this class from which the native methods can be called
    *   In this case we have two implementations, a functional one and a dummy one
    *   If we are to use the native driver we need to load the functional subclass
    */
   public static MotorolaNativeDriver getInstance(int bridgeLogLevel, String bridgeLogFile) { 
      // Only a call that finds no instance does any setup, so the log level and log file passed on
      // later calls have no effect.
      if (instance == null) {
         staticLog.debug( "getInstance", 
               "Initialising STSMotorolaNativeDriver");

         // A false result skips the native path entirely and lands in the dummy fallback below.
         boolean useNativeDriver = STSMotorolaNativeDriver.initialise();  
   
         if (useNativeDriver) {
            instance = new STSMotorolaNativeDriver(); 
            // The returned int is read as an InitialisationResult: 0 success, 1 dependencies not
            // loaded, 2 functions not found.
            int result = instance.nativeInitialise(bridgeLogLevel, bridgeLogFile);
            // The same int is also looked up as a ResponseCode. For a result of 1 that table has
            // no entry, so this prints "nativeInitialise returned 1 UNKNOWN_1".
            System.out.println("nativeInitialise returned "+result+" "+ResponseCode.forValue(result));
            InitialisationResult r = InitialisationResult.forValue(result);
            // The identity comparison is valid because forValue(0) returns the registered SUCCESS
            // constant. Any other value yields a different object.
            if (r!=InitialisationResult.SUCCESS) {
               staticLog.debug( "getInstance", 
                                "STSMotorolaNativeDriver loaded but could not be initialised: "+r);
               // Dropping the half-initialised native object sends control into the fallback block
               // below.
               instance = null;
            }
            else {
               staticLog.debug( "getInstance", 
                                "STSMotorolaNativeDriver initialised successfully, using an instance");
            }
         }
         // Reached both when initialise returned false and when native initialisation failed.
         if (instance == null) {
            staticLog.error( "getInstance", 
                              "STSMotorolaNativeDriver not available, using a dummy instance");
            
            instance = new STSMotorolaDummyDriver();
            // The dummy's result is not checked, so the dummy is kept whatever it returns.
            instance.nativeInitialise(0,"");
         }
      }
      return instance;
   }
   /* /////////////////////////////////////////////////////////////////////
      Classes mapping native structures
      ////////////////////////////////////////////////////////////////////// */

   /** Placeholder for the MSR setting mode */
   protected static class MSR_Setting_PTR {
   }

   /** Structure of MSR_VERSIONINFO
    *
    * I'm not sure about the sizes of these elements
    */
   protected static class LPMSR_VERSIONINFO {
      /**
       * Each buffer holds MAX_STRING_LEN (260) chars. The array references are final, but their
       * contents can be filled in.
       */
      public final char[] szDLLVersion = new char[MAX_STRING_LEN];
      public final char[] szFWVersion = new char[MAX_STRING_LEN];
      public final char[] szAPIVersion = new char[MAX_STRING_LEN];
   }
       
   /** Find information structure
    */
   protected static class LPMSR_FINDINFO {
      /**
       * Same fixed 260-char layout as the version structure, one buffer per field.
       */
      public final char[] szDeviceName = new char[MAX_STRING_LEN];
      public final char[] szPortName = new char[MAX_STRING_LEN];
      public final char[] szFriendlyName = new char[MAX_STRING_LEN];
      public final char[] szRegistryBasePath = new char[MAX_STRING_LEN];
   }

   /*
    * PIN block representation for DES encrypted PIN block requests
   */
   protected static class LPMSR3000_PINBLOCK {
      public char PANByte0;
      public char PANByte1;
      public char PANByte2;
      public char PANByte3;
      public char PANByte4;
      public char PANByte5;
      public char Checksum;
      public char Format;
   }
   
   /** For handling type UHWORDstar */
   protected static class UHWORDstar {
      /**
       * Mutable box so a callee can write an int result back to the caller.
       */
      public int value;
   }

   /* /////////////////////////////////////////////////////////////////////
      Classes mapping pointers
      ////////////////////////////////////////////////////////////////////// */
  
   /** For handling type LPBOOL */
   protected static class LPBOOL {
      /**
       * Mutable box for a boolean written back by the callee.
       */
      public boolean value;
   }
   
   /** For handling type LPHANDLE */
   protected static class LPHANDLE {
      /**
       * A handle is carried as a long so it can hold a native value wider than an int.
       */
      public long value;
   }

   /** For handling a byte array
    */
   protected static class ByteArrayHolder {
      /**
       * The callee sets value to a new or filled array. The caller reads it after the call
       * returns.
       */
      public byte[] value;
   }

   /* /////////////////////////////////////////////////////////////////////
      Other classes
      ////////////////////////////////////////////////////////////////////// */
  
   /** Response codes returned by the MSR functions
    */
   public static class ResponseCode {
      /**
       * Prefix for descriptions of codes that have no registered constant.
       */
      private static final String UNKNOWN = "UNKNOWN_";
      /**
       * Created on first registration rather than at its declaration. The table therefore exists
       * no matter which static field initialises first, and each constant below adds itself as it
       * is built.
       */
      private static Hashtable VALUE_LOOKUP;
      /**
       * Success is 0. The error codes run from 0x20000001 to 0x20000020, one apart.
       */
      public static final ResponseCode MSR_SUCCESS = addResponseCode(0x00000000, "MSR_SUCCESS");
      public static final ResponseCode MSR_ERR_GLOBAL = addResponseCode(0x20000001, "MSR_ERR_GLOBAL");
      public static final ResponseCode MSR_ERR_PARAMETER = addResponseCode(0x20000002, "MSR_ERR_PARAMETER");
      public static final ResponseCode MSR_ERR_NOTOPEN   = addResponseCode(0x20000003, "MSR_ERR_NOTOPEN");
      public static final ResponseCode MSR_ERR_STILLOPEN = addResponseCode(0x20000004, "MSR_ERR_STILLOPEN");
      public static final ResponseCode MSR_ERR_MEMORY = addResponseCode(0x20000005, "MSR_ERR_MEMORY");
      public static final ResponseCode MSR_ERR_SIZE = addResponseCode(0x20000006, "MSR_ERR_SIZE");
      public static final ResponseCode MSR_ERR_NAK     = addResponseCode(0x20000007, "MSR_ERR_NAK");
      public static final ResponseCode MSR_ERR_BAD_ANS = addResponseCode(0x20000008, "MSR_ERR_BAD_ANS");
      public static final ResponseCode MSR_ERR_TIMEOUT = addResponseCode(0x20000009, "MSR_ERR_TIMEOUT");
      public static final ResponseCode MSR_ERR_ROM = addResponseCode(0x2000000A, "MSR_ERR_ROM");
      public static final ResponseCode MSR_ERR_RAM = addResponseCode(0x2000000B, "MSR_ERR_RAM");
      public static final ResponseCode MSR_ERR_EEPROM = addResponseCode(0x2000000C, "MSR_ERR_EEPROM");
      public static final ResponseCode MSR_ERR_RES = addResponseCode(0x2000000D, "MSR_ERR_RES");
      public static final ResponseCode MSR_ERR_CHECKSUM = addResponseCode(0x2000000E, "MSR_ERR_CHECKSUM");
      public static final ResponseCode MSR_ERR_BADREAD = addResponseCode(0x2000000F, "MSR_ERR_BADREAD");
      public static final ResponseCode MSR_ERR_NODATA = addResponseCode(0x20000010, "MSR_ERR_NODATA");
      public static final ResponseCode MSR_ERR_NULLPOINTER = addResponseCode(0x20000011, "MSR_ERR_NULLPOINTER");
      public static final ResponseCode MSR_ERR_BUSY = addResponseCode(0x20000012, "MSR_ERR_BUSY");
      public static final ResponseCode MSR_ERR_WAKEUP = addResponseCode(0x20000013, "MSR_ERR_WAKEUP");
      public static final ResponseCode MSR_ERR_BUFFERED_MODE = addResponseCode(0x20000014, "MSR_ERR_BUFFERED_MODE");
      public static final ResponseCode MSR_ERR_UNBUFFERED_MODE = addResponseCode(0x20000015, "MSR_ERR_UNBUFFERED_MODE");
      public static final ResponseCode MSR_ERR_PORTEVENT = addResponseCode(0x20000016, "MSR_ERR_PORTEVENT");
      public static final ResponseCode MSR_ERR_OPENFAILURE = addResponseCode(0x20000017, "MSR_ERR_OPENFAILURE");
      public static final ResponseCode MSR_ERR_BATTERYLOW = addResponseCode(0x20000018, "MSR_ERR_BATTERYLOW");
      public static final ResponseCode MSR_ERR_POWERDOWN = addResponseCode(0x20000019, "MSR_ERR_POWERDOWN");
      public static final ResponseCode MSR_ERR_API_NOTSUPPORTED = addResponseCode(0x2000001A, "MSR_ERR_API_NOTSUPPORTED");
      public static final ResponseCode MSR_ERR_SPARE1 = addResponseCode(0x2000001B, "MSR_ERR_SPARE1");
      public static final ResponseCode MSR_ERR_SPARE2 = addResponseCode(0x2000001C, "MSR_ERR_SPARE2");
      public static final ResponseCode MSR_ERR_SPARE3 = addResponseCode(0x2000001D, "MSR_ERR_SPARE3");
      public static final ResponseCode MSR_ERR_SPARE4 = addResponseCode(0x2000001E, "MSR_ERR_SPARE4");
      public static final ResponseCode MSR_ERR_SPARE5 = addResponseCode(0x2000001F, "MSR_ERR_SPARE5");
      public static final ResponseCode MSR_ERR_OSERROR = addResponseCode(0x20000020, "MSR_ERR_OSERROR");

      private static ResponseCode addResponseCode(ResponseCode responseCode) {
         if (VALUE_LOOKUP==null) {
            VALUE_LOOKUP = new Hashtable();
         }
         // Keys are boxed Integers. Registering a value a second time would replace the earlier
         // constant.
         VALUE_LOOKUP.put(new Integer(responseCode.value), responseCode);
         return responseCode;
      }

      private static ResponseCode addResponseCode(int value, String message) {
         return addResponseCode(new ResponseCode(value, message));
      }
      
      public final int value;
      public final String description;

      private ResponseCode(int value, String description) {
         this.value = value;
         this.description = description;
      }

      public static ResponseCode forValue(int value) {
         // Calling this static method initialises the class first, so every constant above is
         // already in the table.
         ResponseCode response = (ResponseCode)VALUE_LOOKUP.get(new Integer(value));
         if (response==null) {
            // Map the unknown code to a value
            return new ResponseCode(value, UNKNOWN+Integer.toHexString(value));
         }
         return response;
      }

      public String toString() {
         return description;
      }
   }

   /** Result of initialisation 
    */
   public static class InitialisationResult {
      private static final String UNKNOWN = "UNKNOWN_";
      private static Hashtable VALUE_LOOKUP;
      /**
       * The constructor registers each constant, so declaring it is enough to make forValue find
       * it.
       */
      public static final InitialisationResult SUCCESS = new InitialisationResult(0, "success");
      public static final InitialisationResult DEPENDENCIES_NOT_LOADED = new InitialisationResult(1, "could not load dependencies");
      public static final InitialisationResult FUNCTIONS_NOT_FOUND = new InitialisationResult(2, "could not find required functions in dependencies");

      private InitialisationResult(int value, String description) {
         // Same lazy creation as in ResponseCode, because VALUE_LOOKUP has no initialiser of its
         // own.
         if (VALUE_LOOKUP==null) {
            VALUE_LOOKUP = new Hashtable();
         }
         this.value = value;
         this.description = description;
         VALUE_LOOKUP.put(new Integer(value), this);
      }
      
      public final int value;
      public final String description;

      public static InitialisationResult forValue(int value) {
         InitialisationResult response = (InitialisationResult)VALUE_LOOKUP.get(new Integer(value));
         if (response==null) {
            // Map the unknown code to a value
            return new InitialisationResult(value, UNKNOWN+Integer.toHexString(value));
         }
         return response;
      }
      public String toString() {
         return description;
      }
   }
   
   /** Used to specify APDUs and select ICC for transmitting
    */
   public static class CardInum {
      private static final String UNKNOWN = "UNKNOWN_";
      private static Hashtable VALUE_LOOKUP;
      /**
       * Values 0 to 4 choose the pinpad endpoint, the external card or one of three SAM slots.
       */
      public static final CardInum DCR7000_PINPAD = new CardInum(0, "pinpad specific APDU endpoint"); 
      public static final CardInum DCR7000_EXTERNAL_ICC = new CardInum(1, "external ");
      public static final CardInum DCR7000_SAM1_ICC = new CardInum(2, "SAM slot 1");
      public static final CardInum DCR7000_SAM2_ICC = new CardInum(3, "SAM slot 2");
      public static final CardInum DCR7000_SAM3_ICC = new CardInum(4, "SAM slot 3");
      
      private CardInum(int value, String description) {
         this.value = value;
         this.description = description;
         // Fields are assigned before the object goes into the table, so a lookup never returns a
         // half-built constant.
         if (VALUE_LOOKUP==null) {
            VALUE_LOOKUP = new Hashtable();
         }
         VALUE_LOOKUP.put(new Integer(value), this);
      }

      public final int value;
      public final String description;

      public static CardInum forValue(int value) {
         CardInum response = (CardInum)VALUE_LOOKUP.get(new Integer(value));
         if (response==null) {
            // Map the unknown code to a value
            return new CardInum(value, UNKNOWN + Integer.toHexString(value));
         }
         return response;
      }
      
      public String toString() {
         return description;
      }
   }
   
   /**
    * The int returned here is decoded by InitialisationResult in getInstance. On the dummy path it
    * is ignored.
    */
   public abstract int nativeInitialise(int bridgeLogLevel, String bridgeLogFile);

   /**
    * Takes an LPHANDLE holder instead of a long so the implementation can hand a handle back. The
    * close, exchange and ATR methods take the handle as a plain long.
    */
   public abstract int nativeMSR_Open(String portName,
      String setting, MotorolaNativeDriver.LPHANDLE handle);
   
   /**
    * Returns an int status that ResponseCode.forValue can name.
    */
   public abstract int nativeMSR_Close(long handle);
   
   
   /**
    * apduLength is passed separately from the array, so the array may be larger than the data
    * sent. The reply comes back through the ByteArrayHolder.
    */
   public abstract int nativeMSR_ExchangeAPDU(long handle, int inum, 
               byte[] apdu, int apduLength, ByteArrayHolder response);
 
   /**
    * The result bytes are returned in the holder, while the int return value is the status code.
    */
   public abstract int nativeMSR_SendATRRequest(long handle, int inum, 
               int unknown, ByteArrayHolder apdu);
      
   /**
    * Cached Class object. It is filled by the staticLog initialiser the first time it is null, and
    * reused afterwards.
    */
   static Class motorolaNativeDriverClass;
   /**
    * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, which lets
    * this be called from a static field initialiser where checked exceptions cannot be thrown.
    */
   static Class classForName(String name) {
     try {
       return Class.forName(name);
     } catch (ClassNotFoundException ex) {
       throw new NoClassDefFoundError(ex.getMessage());
     }
   }

}
