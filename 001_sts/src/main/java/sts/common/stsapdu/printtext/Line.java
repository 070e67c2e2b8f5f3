package sts.common.stsapdu.printtext;

import java.util.Vector;

public class Line {
    
    /**
     * Becomes false once a font, element or line end is set, so setFont is accepted only as the
     * first action on a line.
     */
    private boolean isEmpty = true;
    /**
     * Set only by setLineEnd, after which no element, font or second line end is accepted.
     */
    private boolean isEnded = false;
    
    private Vector elements = new Vector();
    private Font font = null;
    /**
     * Defaults to carriage return even before setLineEnd is called, so a line that is never ended
     * still reports CARRIAGE_RETURN.
     */
    private LineEnd lineEnd = LineEnd.CARRIAGE_RETURN;
    
    /**
     * Constucts a new empty line.
     */
    public Line() {}
    
    /***************
     * EDIT LINE
     ***************/
    /**
     * adds an element to the line
     * @param element the Element to add to the line
     * @throws NullPointerException if the element is null
     * @throws InvalidPrintTextModelException if an element cannot be added to that line
     */
    public void addElement(Element element) throws InvalidPrintTextModelException {
        if (element == null) {
            throw new NullPointerException("Cannot add null element to a line.");
        }
        if (isEnded) {
            throw new InvalidPrintTextModelException("Cannot add an element to a line that has already ended.");
        }
        elements.addElement(element);
        isEmpty = false;
    }
    
    /**
     * adds a Vector of Elements to the line
     * @param elements the Elements to add to the line
     * @throws InvalidPrintTextModelException if an elements cannot be added to that line
     */
    public void addElements(Vector elements) throws InvalidPrintTextModelException {
        // Elements are added one at a time, so an ended line throws on the first one; a null entry
        // raises NullPointerException, and a non-Element entry raises ClassCastException partway
        // through, leaving the earlier entries added.
        for (int i=0; i<elements.size(); i++) {
            Element element = (Element)elements.elementAt(i);
            addElement(element);
        }
    }
    
    /**
     * returns a Vector of all elements added to this line, in the order they
     * were added.
     */
    public Vector getElements() {
        // Returns the live Vector, so changes made by the caller bypass the null and ended checks.
        return elements;
    }

    /**
     * sets the font for this line.
     * The font must be set before any elements are added, so that it is at
     * the very beginning of the line.
     * @param font the Font for this line
     * @throws InvalidPrintTextModelException if the font cannot be added as the first 
     * command to the line.
     */
    public void setFont(Font font) throws InvalidPrintTextModelException {
        // A null font is accepted here and still marks the line non-empty, so no later setFont can
        // succeed.
        if (isEmpty && !isEnded == true) {
            this.font = font;
            isEmpty = false;
        } else {
            throw new InvalidPrintTextModelException("Font must be set at the very beginning of a line.");
        }
    }
    
    /**
     * returns the Font for this line.
     */
    public Font getFont() {
        return font;
    }
    
    /**
     * sets the line ending of this line
     * @param lineEnd should be one of LineEnd.LINE_FEED or LineEnd.CARRIAGE_RETURN;
     * null is treated as LineEnd.CARRIAGE_RETURN
     * @throws InvalidPrintTextModelException if the line has already been ended
     */
    public void setLineEnd(LineEnd lineEnd) throws InvalidPrintTextModelException {
        if (isEnded) {
            throw new InvalidPrintTextModelException("Cannot end a line that has already ended.");
        }
        if (lineEnd == null) {
            // Null is replaced by carriage return before it is stored, so an ended line never
            // holds a null line end.
            lineEnd = LineEnd.CARRIAGE_RETURN;
        }
        this.lineEnd = lineEnd;
        isEmpty = false;
        isEnded = true;
    }
    
    /**
     * returns the line end for this line
     */
    public LineEnd getLineEnd() {
        return lineEnd;
    }
    
    /***************
     * GET ELEMENTS
     ***************/
    /**
     * Returns a Vector of all of the elements that will be written left justified
     * for this line. It will be in the order they were added to the line, excluding
     * right and centre justified elements.
     */
    public Vector getJustifiedLeftElements() {
        return getJustifiedElements(null);
    }
    
    /**
     * Returns a Vector of all of the elements that will be written right justified
     * for this line. It will be in the order they were added to the line, excluding
     * left and centre justified elements.
     */
    public Vector getJustifiedRightElements() {
        return getJustifiedElements(Justification.RIGHT);
    }
    
    /**
     * Returns a Vector of all of the elements that will be written centre justified
     * for this line. It will be in the order they were added to the line, excluding
     * left and right justified elements.
     */
    public Vector getJustifiedCentreElements() {
        return getJustifiedElements(Justification.CENTRE);
    }
    
    /**
     * Returns a Vector of all of the elements that will be written with the
     * specified justification for this line.
     * The default justification is LEFT, in which case null should be passed as the
     * value for justification.
     * The vector will be in the order they were added to the line; the format in
     * effect is repeated when a matching justification starts.
     */
    public Vector getJustifiedElements(Justification justification) {
        // Null means left: a line is left justified until its first Justification element.
        Justification currentJustification = null;
        Format currentFormat = null;
        Vector newLine = new Vector();
        
        for (int i=0; i<elements.size(); i++) {
            Element element = (Element)elements.elementAt(i);
            if (element instanceof Format) {
                currentFormat = (Format)element;
                // A format is kept only while the wanted justification is active, but it is always
                // remembered so it can be replayed.
                if ((justification == null && currentJustification == null)
                        || (justification != null && justification.equals(currentJustification))) {
                    newLine.addElement(currentFormat);
                }
            } else if (element instanceof Justification) {
                currentJustification = (Justification)element;
                if ((justification == null && currentJustification == null)
                        || (justification != null && justification.equals(currentJustification))){
                    // When a matching justification starts, the remembered format is replayed so
                    // that section prints in the style in force. Example: BOLD, CENTRE, "x" taken
                    // for CENTRE gives BOLD, "x".
                    if (currentFormat != null) {
                        newLine.addElement(currentFormat);
                    }
                }
            } else if (element instanceof Text) {
                if ((justification == null && currentJustification == null)
                        || (justification != null && justification.equals(currentJustification))){
                    newLine.addElement(element);
                }
            }
            
        }
        
        return newLine;
    }
    
    /********************
     * EQUALS/HASHCODE/TOSTRING
     ********************/
    /**
     * returns true if two objects represent the same line
     */
    public boolean equals(Object compareTo) {
        if (compareTo == null) {
            return false;
        } else if (!(compareTo instanceof Line)) {
            return false;
        }
        Line otherLine = (Line)compareTo;
        
        // Fails when exactly one font is null; the check after it then compares the non-null
        // fonts.
        if ((font == null) ^ (otherLine.getFont() == null)) {
            return false;
        }
        if (font != null && !font.equals(otherLine.getFont())) {
            return false;
        }
        if ((lineEnd == null) ^ (otherLine.getLineEnd() == null)) {
            return false;
        }
        if (lineEnd != null && !lineEnd.equals(otherLine.getLineEnd())) {
            return false;
        }
        Vector otherElements = otherLine.getElements();
        if ((elements == null) ^ (otherElements == null)) {
            return false;
        }
        if (elements != null && elements.size() != otherElements.size()) {
            return false;
        }
        // Element equality is identity for Format and Justification and text comparison for Text.
        for (int i=0; i<elements.size(); i++) {
            if (!((Element)elements.elementAt(i)).equals((Element)otherElements.elementAt(i))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * returns a hashCode for this line
     */
    public int hashCode() {
        // Sums the hashes of the same fields equals compares, so equal lines hash alike.
        int hashCode = 1;
        if (font != null) {
            hashCode += font.hashCode();
        }
        if (lineEnd != null) {
            hashCode += lineEnd.hashCode();
        }
        if (elements != null) {
            hashCode += elements.hashCode();
        }
        return hashCode;
    }
    
    /**
     * returns a string representation of this Line
     */
    public String toString() {
        String s = "line{ ";
        if (font != null) {
            s += "font=" + font.toString() + " ";
        }
        for (int i=0; i<elements.size(); i++) {
            s += "element=\"" + elements.elementAt(i).toString() + "\" ";
        }
        if (lineEnd != null) {
            s += "lineEnd=\"" + lineEnd.toString() + "\" ";
        }
        s += "}";
        return s;
    }
    
}
