package sts.common.stsapdu.printtext;

/**
 * sts printer line ends
 */
public final class LineEnd {
    
    /**
     * Only these two constants exist; the parser maps them to bytes 10 and 13.
     */
    public static final LineEnd LINE_FEED = new LineEnd("line feed");
    public static final LineEnd CARRIAGE_RETURN = new LineEnd("carriage return");
    
    private final String toString;
    
    /**
     * private constructor to stop outsiders from adding new line ends.
     */
    private LineEnd(String toString) {
        this.toString = toString;
    }
    
    public String toString() {
        return toString;
    }
}
