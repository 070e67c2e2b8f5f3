package sts.common.stsapdu.printtext;

/**
 * Line element
 * Generally an element is Text, Justification or Format
 */
public interface Element {
    
    /**
     * returns the length of this element. Text elements should return the
     * length of the text. Format and Justification elements should return 0.
     */
    public int length();
    
}
