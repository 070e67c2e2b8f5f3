package sts.common.stsapdu.printtext;

import java.util.Vector;

/**
 * holds a model of a printable text.
 */
public class PrintTextModel {
    
    private Vector lines = new Vector();
    
    /**
     * Constructs a new, empty model
     */
    public PrintTextModel() {}
    
    /**
     * add a print line to the model.
     */
    public void addLine(Line line) throws NullPointerException {
        // Lines are kept in insertion order, which is the print order the parsers walk.
        if (line == null) {
            throw new NullPointerException("Cannot add null line to PrintTextModel.");
        }
        
        lines.addElement(line);
    }
    
    /**
     * Returns a Vector of Line objects that are included in this model
     */
    public Vector getLines() {
        // Returns the live Vector; callers that change it change this model.
        return lines;
    }
    
    /**
     * returns true if the two objects represent identical models
     */
    public boolean equals(Object compareTo) {
        if (compareTo == null) {
            return false;
        } else if (!(compareTo instanceof PrintTextModel)) {
            return false;
        }
        Vector otherLines = ((PrintTextModel)compareTo).getLines();
        // Fails when exactly one line list is null; otherwise lines are compared in order,
        // position by position.
        if ((lines == null) ^ (otherLines == null)) {
            return false;
        }
        if (lines != null && lines.size() != otherLines.size()) {
            return false;
        }
        for (int i=0; i<lines.size(); i++) {
            if (!((Line)lines.elementAt(i)).equals((Line)otherLines.elementAt(i))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * returns a hashcode for this object
     */
    public int hashCode() {
        // Based on the list hash, which agrees with the ordered equals comparison.
        return (lines == null) ? 1 : lines.hashCode();
    }
    
    /**
     * returns a String representration of this object
     */
    public String toString() {
        String s = "model{ ";
        for (int i=0; i<lines.size(); i++ ) {
            s += "line=" + lines.elementAt(i).toString() + " ";
        }
        s += "}";
        
        return s;
    }
}
