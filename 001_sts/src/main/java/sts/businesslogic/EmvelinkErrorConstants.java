package sts.businesslogic;

/**
 * All error constants for the EmvelinkServer
**/
public interface EmvelinkErrorConstants
{
        /**
         * Identifies this interface version.
        **/
        public static final String   version   = "Emvelink Error Constants 1.30 29/03/2004";


        /**
         * Severity levels, matching EMV_SEVERITY_1 to EMV_SEVERITY_5 in EmvelinkError.
         */
        public static final int      SL1       = 1;
        public static final int      SL2       = 2;
        public static final int      SL3       = 3;
        public static final int      SL4       = 4;
        public static final int      SL5       = 5;
        /**
         * Error types, matching EMV_TYPE_UNSPEC, EMV_TYPE_TRANSACTION and EMV_TYPE_SYSTEM in
         * EmvelinkError.
         */
        public static final int      ETN       = 0;  // Unspecified
        public static final int      ETT       = 1;  // Transaction
        public static final int      ETS       = 2;  // System
        /**
         * Each E_ code is also an index into errorMessages, so codes must stay contiguous from
         * zero. Adding a code means appending a message at the same position, or lookups return
         * the wrong text or run past the array end.
         */
        public static final int      E_NONE    = 0;  // No error
        public static final int      E_BADINIT = 1;  // Failed to initialise
        public static final int      E_NOTINIT = 2;  // Not initialised
        public static final int      E_INIT    = 3;  // Already initialised
        public static final int      E_OFF     = 4;  // Already deinitialised
        public static final int      E_NOTOPEN = 5;  // No current transaction
        public static final int      E_OPEN    = 6;  // Transaction already in progress
        public static final int      E_CMPL    = 7;  // Transaction already completed
        public static final int      E_SEQ     = 8;  // Property not available (yet)
        public static final int      E_MAND    = 9;  // Mandatory property missing
        public static final int      E_BADDATA = 10; // Bad argument or property value
        public static final int      E_BADPIPE = 11; // Data transmission error
        public static final int      E_EMV     = 12; // EMV generated error
        public static final int      E_FATAL   = 13; // Fatal internal error
        public static final int      E_NOCONTEXT        = 14; // No transaction context set
        public static final int      E_MODEISLOCAL      = 15; // Device in local mode
        public static final int      E_MODEISSTANDARD   = 16; // Devices in standard mode
        /**
         * Highest code; errorMessages holds 18 entries, indices 0 to 17.
         */
        public static final int      E_READERERROR      = 17; // Card reader error


        // Messages indexed by the E_ error codes above
        public static final String[] errorMessages = { "No further information",
                                                       "Initialisation failure",
                                                       "Not initialised",
                                                       "Already initialised",
                                                       "Already deinitialised",
                                                       "Transaction not started",
                                                       "Transaction already in progress",
                                                       "Transaction has been completed",
                                                       "Property not available at this time",
                                                       "Mandatory property not set",
                                                       "Argument is missing or formatted incorrectly",
                                                       "Internal communications error",
                                                       "EMV Processing Error",
                                                       "Fatal Internal Error",
                                                       "Transaction has no context set",
                                                       "Not valid in local mode",
                                                       "Not valid in standard mode",
                                                       "Card reader error"
                                                     };
}
