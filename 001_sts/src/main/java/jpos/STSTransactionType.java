/*
 * Declares a pluggable transaction-type handler: init, openTransaction, doTransaction and
 * closeTransaction each take a private-data String and return an int, free takes an event id, and
 * the handler exposes issuer, terminal and ICC data plus its STSTerminal.
 */
package jpos;

import sts.businesslogic.STSTerminal;

public interface STSTransactionType {
    final static String version = "STS Transaction Type 1.10 17/05/2004";
    
    int init(String PrivateData) throws JposException;

    void setAsyncMode( boolean onOff) throws JposException;
    
    int openTransaction(String PrivateData) throws JposException;

    int doTransaction(String PrivateData) throws JposException;

    int closeTransaction(String PrivateData) throws JposException;

    int free(int eventId) throws JposException;

    void setParent(EMVELINK owner) throws JposException;

    Object getIssuerData() throws JposException;

    Object getTerminalData() throws JposException;

    Object getIccData() throws JposException;
    
    STSTerminal getTerminal() throws JposException;
}
