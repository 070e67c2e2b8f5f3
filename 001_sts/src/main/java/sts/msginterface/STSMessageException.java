package sts.msginterface;

/**
 * Exception type for errors in the 'message API'
 */
public class STSMessageException extends Exception
{
        public STSMessageException(String str)
        {
                super(str);
        }

        public STSMessageException(){ }
}
