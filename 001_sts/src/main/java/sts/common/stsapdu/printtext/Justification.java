package sts.common.stsapdu.printtext;

/**
 * printer text justifications
 */
public final class Justification implements Element {
    
    /**
     * Left has no constant: it is the absence of a justification, shown by null in
     * Line.getJustifiedElements.
     */
    public static final Justification RIGHT = new Justification("right");
    public static final Justification CENTRE = new Justification("centre");
    
    private final String toString;
    
    /**
     * private constructor to stop outsiders from adding new justifications.
     */
    private Justification(String toString) {
        this.toString = toString;
    }
    
    /**
     * justifications have no length.
     */
    public int length() {
        return 0;
    }
    
    public String toString() {
        return toString;
    }
}
