/*
 * Exception for application logic failures, carrying its own message, cause, int code, optional id
 * and optional card response bytes. Every constructor funnels into the (id, message, code, cause)
 * form. The boolean abort overloads map true to code 1 and false to 0. isAbort and isCancel
 * classify the code, and getMessage and getCause are overridden to return the fields stored here.
 */
package sts.applicationlogic;

import sts.common.STSConstants;

public class STSApplicationLogicException extends Exception implements STSConstants
{
    private static final String version = "STS Application Logic Exception 1.60 27/06/2008";
    
    public static String getVersion() {
        return "STS Application Logic Exception 1.60 27/06/2008";
    }
    
    private Throwable cause;
    private String message;
    /**
     * Code 0 means neither abort nor cancel, 2 means cancel, and any other value counts as abort;
     * the boolean constructors produce only 0 or 1.
     */
    protected int exceptionCode;
    /**
     * Set to NO_ID (-1) by the constructors that take no id.
     */
    private int id;
    private byte[] responseCause;
    public static final int NO_ID = -1;
    
    public STSApplicationLogicException(final String message, final int exceptionCode, final Throwable cause) {
        this(-1, message, exceptionCode, cause);
    }
    
    public STSApplicationLogicException(final int id, final String message, final int exceptionCode, final byte[] responseCause) {
        this(id, message, exceptionCode);
        this.responseCause = responseCause;
    }
    
    /**
     * Works like the int-code form, with abort true giving code 1; responseCause holds the
     * caller's array reference, not a copy.
     */
    public STSApplicationLogicException(final int id, final String message, final boolean abort, final byte[] responseCause) {
        this(id, message, abort ? 1 : 0);
        this.responseCause = responseCause;
    }
    
    public STSApplicationLogicException(final String message, final boolean abort, final Throwable cause) {
        this(message, abort ? 1 : 0, cause);
    }
    
    public STSApplicationLogicException(final String message, final boolean abort) {
        this(message, abort, null);
    }
    
    public STSApplicationLogicException(final String message, final int exceptionCode) {
        this(message, exceptionCode, null);
    }
    
    public STSApplicationLogicException(final String message) {
        this(message, 0, null);
    }
    
    public STSApplicationLogicException(final String message, final Throwable cause) {
        this(message, 0, cause);
    }
    
    public STSApplicationLogicException(final boolean abort) {
        this(null, abort, null);
    }
    
    /**
     * super() gets no message, so Throwable's own message stays null and the text is visible only
     * through the overridden getMessage. A cause set later with initCause is not returned, because
     * getCause reads the field.
     */
    public STSApplicationLogicException(final int id, final String message, final int exceptionCode, final Throwable cause) {
        super();
        this.cause = null;
        this.message = null;
        this.responseCause = null;
        this.message = message;
        this.exceptionCode = exceptionCode;
        this.cause = cause;
        this.id = id;
    }
    
    public STSApplicationLogicException(final int id, final String message, final boolean abort, final Throwable cause) {
        this(id, message, abort ? 1 : 0, cause);
    }
    
    public STSApplicationLogicException(final int id, final String message, final boolean abort) {
        this(id, message, abort, (Throwable)null);
    }
    
    public STSApplicationLogicException(final int id, final String message, final int exceptionCode) {
        this(id, message, exceptionCode, (Throwable)null);
    }
    
    public STSApplicationLogicException(final int id, final String message) {
        this(id, message, 0, (Throwable)null);
    }
    
    public STSApplicationLogicException(final boolean abort, final Throwable cause) {
        this(null, abort, cause);
    }
    
    public STSApplicationLogicException(final int exceptionCode) {
        this(null, exceptionCode, null);
    }
    
    public STSApplicationLogicException(final int exceptionCode, final Throwable cause) {
        this(null, exceptionCode, cause);
    }
    
    public STSApplicationLogicException() {
        this(null, 0, null);
    }
    
    /**
     * Produces, for example, "STSApplicationLogicException: card removed", or just the class name
     * when the message is null.
     */
    public String toString() {
        final String s = "STSApplicationLogicException";
        final String message = this.getMessage();
        return (message != null) ? (s + ": " + message) : s;
    }
    
    public String getMessage() {
        return this.message;
    }
    
    public Throwable getCause() {
        return this.cause;
    }
    
    /**
     * Worked cases: code 0 gives false, 1 (abort true) gives true, 2 gives false because it is a
     * cancel, and 5 gives true.
     */
    public boolean isAbort() {
        return this.exceptionCode != 0 && this.exceptionCode != 2;
    }
    
    public boolean isCancel() {
        return this.exceptionCode == 2;
    }
    
    /**
     * Returns the raw code, the same value as getExceptionCode.
     */
    public int getAbortOrCancel() {
        return this.exceptionCode;
    }
    
    public int getExceptionCode() {
        return this.exceptionCode;
    }
    
    public int getID() {
        return this.id;
    }
    
    public byte[] getResponseCause() {
        return this.responseCause;
    }
}
