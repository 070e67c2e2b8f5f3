package sts.common.stsapdu.printtext;

/**
 * printer formats
 */
public final class Format implements Element {
    
    /**
     * Formats are singletons, so Line.equals and the parser's equals checks amount to identity
     * comparisons.
     */
    public static final Format NORMAL = new Format("normal");
    public static final Format BOLD = new Format("bold");
    
    private final String toString;
    
    /**
     * private constructor to stop outsiders from adding new formats.
     */
    private Format(String toString) {
        this.toString = toString;
    }
    
    /**
     * formats have no length.
     */
    public int length() {
        return 0;
    }
    
    public String toString() {
        return toString;
    }
}
