package sts.businesslogic;

/**
 * This interface represents an error reported by the EmvelinkServer.
**/
public interface EmvelinkError
{
        /**
         * Identifies this interface version.
        **/
        public static final String   EMV_VERSION      = "Emvelink Error Interface 1.20 07/02/2003";

        /**
         * The specified severity values.
        **/
        public static final int      EMV_SEVERITY_1   = 1;

        /**
         * The specified severity values.
        **/
        public static final int      EMV_SEVERITY_2   = 2;

        /**
         * The specified severity values.
        **/
        public static final int      EMV_SEVERITY_3   = 3;

        /**
         * The specified severity values.
        **/
        public static final int      EMV_SEVERITY_4   = 4;

        /**
         * The specified severity values.
        **/
        public static final int      EMV_SEVERITY_5   = 5;

        /**
         * The specified type values.
        **/
        public static final int      EMV_TYPE_UNSPEC  = 0;

        /**
         * The specified type values.
        **/
        public static final int      EMV_TYPE_TRANSACTION = 1;

        /**
         * The specified type values.
        **/
        public static final int      EMV_TYPE_SYSTEM  = 2;

        /**
         * Abstract method to get the errors severity.
        **/
        public int getSeverity();

        /**
         * Abstract method to get the errors code.
        **/
        public int getCode();

        /**
         * Abstract method to get the errors type. An error can be one of the
         * specified types.
         *   EMV_TYPE_UNSPEC        Unspecified error.
         *   EMV_TYPE_TRANSACTION   The error happened in the course of processing
         *                          an EMV transaction.
         *   EMV_TYPE_SYSTEM        The error relates to a system-level failure.
        **/
        public int getType();

        /**
         * Abstract method to get the errors message timestamp.
        **/
        public String getTimeStamp();

        /**
         * Abstract method to get the errors message.
        **/
        public String getMessage();
}
