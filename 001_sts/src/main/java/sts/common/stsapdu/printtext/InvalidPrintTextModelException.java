/*
 * Signals an out-of-order line edit, such as a font set after content or an element added after
 * the line end; the constructors pass their arguments straight to STSException.
 */
package sts.common.stsapdu.printtext;

import sts.common.STSException;

public class InvalidPrintTextModelException extends STSException {
    
    public InvalidPrintTextModelException() {
        super();
    }
    
    public InvalidPrintTextModelException(String msg) {
        super(msg);
    }
    
    public InvalidPrintTextModelException(Throwable t) {
        super(t);
    }
    
    public InvalidPrintTextModelException(String msg, Throwable t) {
        super(msg, t);
    }
    
}
