/*
 * Declares a transaction driver that is bound to an STSTerminal by open and released by close. Its
 * start, continue and cancel calls each take a String and report failure as
 * STSTransactionException.
 */
package sts.applicationlogic;

import sts.businesslogic.STSTerminal;
import sts.common.STSConstants;

public interface STSTransaction extends STSConstants {
    final static String version = "STS Transaction 1.10 24/09/2001";
    //Get module version
    String getVersion();

    void open(STSTerminal parent) throws STSTransactionException;

    void close() throws STSTransactionException;

    void startTransaction(String cardholderNumber) 
              throws STSTransactionException;

    void continueTransaction(String message) 
              throws STSTransactionException;

    void cancelTransaction(String message) 
              throws STSTransactionException;
}
