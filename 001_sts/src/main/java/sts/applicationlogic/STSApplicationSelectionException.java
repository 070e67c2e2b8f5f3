/*
 * Exception for application selection failures, extending STSException with an abort flag, an
 * optional id and an optional private copy of card response bytes. Constructors without an abort
 * argument set it false, those without an id leave it at NO_ID (-1), and message and cause go to
 * the STSException constructor.
 */
package sts.applicationlogic;

import sts.common.STSException;

public class STSApplicationSelectionException extends STSException
{
    private static final String version = "STS Application Selection Exception 1.30 27/06/08";
    /**
     * Package-private and not final, so code in this package can change it after construction;
     * isAbort reports its current value.
     */
    boolean abort;

    public static String getVersion() {
        return "STS Application Selection Exception 1.30 27/06/08";
    }

    /**
     * The field initializer runs before every constructor body, so constructors that take no id
     * keep -1.
     */
    int id = -1;
    private byte[] responseCause;
    public static final int NO_ID = -1;

    public STSApplicationSelectionException(final int id, final String str, final boolean abort, final Throwable cause) {
        super(str, cause);
        this.responseCause = null;
        this.abort = abort;
        this.id = id;
    }
    
    public STSApplicationSelectionException(final int id, final String str, final Throwable cause) {
        super(str, cause);
        this.responseCause = null;
        this.abort = false;
        this.id = id;
    }
    
    public STSApplicationSelectionException(final int id, final String str, final boolean abort) {
        super(str);
        this.responseCause = null;
        this.abort = abort;
        this.id = id;
    }
    
    public STSApplicationSelectionException(final int id, final String str) {
        super(str);
        this.responseCause = null;
        this.abort = false;
        this.id = id;
    }
    
    /**
     * The array is cloned, so later changes by the caller do not reach the exception. A null array
     * makes clone throw NullPointerException, so pass no array instead when there are no response
     * bytes.
     */
    public STSApplicationSelectionException(final int id, final String str, final boolean abort, final byte[] responseCause) {
        super(str);
        this.responseCause = null;
        this.abort = abort;
        this.id = id;
        this.responseCause = responseCause.clone();
    }
    
    public STSApplicationSelectionException(final int id, final String str, final byte[] responseCause) {
        super(str);
        this.responseCause = null;
        this.abort = false;
        this.id = id;
        this.responseCause = responseCause.clone();
    }
    
    public STSApplicationSelectionException(final String str, final boolean abort, final Throwable cause) {
        super(str, cause);
        this.responseCause = null;
        this.abort = abort;
    }
    
    public STSApplicationSelectionException(final String str, final Throwable cause) {
        super(str, cause);
        this.responseCause = null;
        this.abort = false;
    }
    
    public STSApplicationSelectionException(final String str, final boolean abort) {
        super(str);
        this.responseCause = null;
        this.abort = abort;
    }
    
    public STSApplicationSelectionException(final String str) {
        super(str);
        this.responseCause = null;
        this.abort = false;
    }
    
    public STSApplicationSelectionException(final String str, final boolean abort, final byte[] responseCause) {
        super(str);
        this.responseCause = null;
        this.abort = abort;
        this.responseCause = responseCause.clone();
    }
    
    public STSApplicationSelectionException(final String str, final byte[] responseCause) {
        super(str);
        this.responseCause = null;
        this.abort = false;
        this.responseCause = responseCause.clone();
    }
    
    /**
     * Returns the stored clone itself, not a fresh copy, or null when no response bytes were
     * given.
     */
    public byte[] getResponseCause() {
        return this.responseCause;
    }
    
    /**
     * Prints the class name, followed by ": " and the message when getMessage returns non-null.
     */
    public String toString() {
        final String s = "STSApplicationSelectionException";
        final String message = this.getMessage();
        return (message != null) ? (s + ": " + message) : s;
    }
    
    public boolean isAbort() {
        return this.abort;
    }
}
