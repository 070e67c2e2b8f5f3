/*
 * Defines a closed set of seven printer fonts as shared constants. The private constructor means
 * no other instances exist, so equals, inherited from Object, compares by identity and each font
 * can serve as a lookup key.
 */
package sts.common.stsapdu.printtext;

/**
 * sts printer fonts
 */
public final class Font {
    
    public static final Font STANDARD = new Font("standard");
    public static final Font DOUBLE_WIDTH = new Font("double width");
    public static final Font DOUBLE_HEIGHT = new Font("double height");
    public static final Font DOUBLE_SIZE = new Font("double size");
    public static final Font QUADRUPLE_SIZE = new Font("quadruple size");
    public static final Font COLUMNS_48 = new Font("48 columns");
    public static final Font COLUMNS_42 = new Font("42 columns");
    
    private final String toString;
    
    /**
     * private constructor to stop outsiders from adding new fonts.
     */
    private Font(String toString) {
        this.toString = toString;
    }
    
    public String toString() {
        return toString;
    }
}
