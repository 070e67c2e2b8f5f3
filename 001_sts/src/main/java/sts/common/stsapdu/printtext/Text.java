package sts.common.stsapdu.printtext;

/**
 * A text to print
 */
public class Text implements Element {
    
    /**
     * Package-visible, so the class's own null check on setText can be bypassed within this
     * package.
     */
    String text;
    
    /**
     * constructs a new, empty, text element
     */
    public Text() {
        text = null;
    }
    
    /**
     * constructs a new text element
     * @param text the text to print.
     */
    public Text(String text) {
        this.text = text;
    }
    
    /**
     * Sets the text for this element to print; null is ignored
     * @param text
     */
    public void setText(String text) {
        if (text != null) {
            this.text = text;
        }
    }
    
    /**
     * returns the text printed by this element
     */
    public String getText() {
        return text;
    }
    
    /**
     * returns the length of the text of this element.
     */
    public int length() {
        // Throws NullPointerException when the text is null, for example after the no-argument
        // constructor.
        return text.length();
    }
    
    /**
     * returns true if this object represents the same text element.
     * @param compareTo the object to compare
     */
    public boolean equals(Object compareTo) {
        // Two Text elements with null text are equal, in agreement with hashCode returning 1 for
        // null.
        if (compareTo != null && compareTo instanceof Text) {
            String otherText = ((Text)compareTo).getText();
            if (text == null && otherText == null) {
                return true;
            }
            if (text != null && otherText != null && text.equals(otherText)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * returns a hash code for this object
     */
    public int hashCode() {
        return  (text == null) ? 1 : text.hashCode();
    }
    
    /**
     * returns a string representation of this object
     */
    public String toString() {
        // May return null; Line.toString concatenates it as "null".
        return text;
    }
}
