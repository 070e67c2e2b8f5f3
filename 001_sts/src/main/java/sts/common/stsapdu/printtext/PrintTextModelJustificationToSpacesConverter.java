package sts.common.stsapdu.printtext;

import java.util.Hashtable;
import java.util.Vector;

import sts.common.STSRuntimeException;

/**
 * Converts all Justification commands in a print text model into either no formatting
 * (in the case of left justification) or into spaces, to construct a new model.
 */
public class PrintTextModelJustificationToSpacesConverter {
    
    /**
     * Constructs a new converter.
     */
    public PrintTextModelJustificationToSpacesConverter() {}
    
    /**
     * Takes a print text model and converts all of it's justifications into
     * output including spaces.
     */
    public PrintTextModel convertJustificationToSpaces(PrintTextModel model, int defaultLineLength, Hashtable fontLineLengths) {
        if (model == null) {
            throw new NullPointerException("Cannot convert null model.");
        }
        
        PrintTextModel newModel = new PrintTextModel();
        try {
            Vector lines = model.getLines();
            for (int i=0; i<lines.size(); i++) {
                Line line = (Line)lines.elementAt(i);
                Font font = line.getFont();
                // Falls back to the default width when the line has no font or the table has no
                // entry for its font.
                int fontLineLength = defaultLineLength;
                if (font != null) {
                    // A null fontLineLengths is dereferenced here whenever a line has a font.
                    Integer fontLineLengthInteger = (Integer)fontLineLengths.get(font);
                    if (fontLineLengthInteger != null) {
                        fontLineLength = fontLineLengthInteger.intValue();
                    }
                }
                Line newLine = new Line();
                // The font goes first, before any elements, since Line accepts it only while the
                // line is empty.
                newLine.setFont(font);
                // column position reached so far on the new line
                int newLineMarker = 0;
                // add left
                Vector left = line.getJustifiedLeftElements();
                if (left.size() > 0) {
                    int leftLength = getCombinedLength(left);
                    if (leftLength <= fontLineLength) {
                        newLineMarker = leftLength;
                        newLine.addElements(left);
                    } else {
                        // watch for overlap into next line.
                        newLine.addElements(left);
                        // Left text wider than the line wraps; the remainder is the column on the
                        // last printed row. Example: 50 columns on a 42-column line gives column
                        // 8.
                        newLineMarker = leftLength % fontLineLength;
                    }
                }
                
                // add centre
                Vector centre = line.getJustifiedCentreElements();
                if (centre.size() > 0) {
                    int centreLength = getCombinedLength(centre);
                    // Rounds down. Example: 5 columns on a 42-column line gives a start column of
                    // 18.
                    int centreMarker = (fontLineLength - centreLength)/2;
                    // If left text has already passed the centre start, the centre text moves to a
                    // new line of its own.
                    if (newLineMarker <= centreMarker) {
                        // add spaces
                        Text spacer = getSpacerElement(centreMarker - newLineMarker);
                        if (spacer != null) {
                            newLine.addElement(spacer);
                        }
                        newLine.addElements(centre);
                        newLineMarker = centreMarker + centreLength;
                    } else if (centreLength <= fontLineLength) {
                        // line feed, and set marker correctly
                        newModel.addLine(newLine);
                        newLine = new Line();
                        newLineMarker = 0;
                        // On the new line the marker is the centre end; the spacer is that minus
                        // the width, which is the centre start.
                        newLineMarker = centreMarker + centreLength;
                        Text spacer = getSpacerElement(newLineMarker - centreLength);
                        if (spacer != null) {
                            newLine.addElement(spacer);
                        }
                        newLine.addElements(centre);
                    } else {
                        // watch for overlap into next line.
                        newLine.addElements(centre);
                        // Centre text wider than the line is written straight after the left text,
                        // and the marker wraps using modulo.
                        newLineMarker = (newLineMarker + centreLength) % fontLineLength;
                    }
                }
                
                // add right
                Vector right = line.getJustifiedRightElements();
                if (right.size() > 0) {
                    int rightLength = getCombinedLength(right);
                    // The start column that makes the right text end exactly at the line width.
                    // Example: 42 minus 10 gives 32.
                    int rightMarker = fontLineLength - rightLength;
                    if (newLineMarker <= rightMarker) {
                        // add spaces
                        Text spacer = getSpacerElement(rightMarker - newLineMarker);
                        if (spacer != null) {
                            newLine.addElement(spacer);
                        }
                        newLine.addElements(right);
                    } else if (rightLength <= fontLineLength) {
                        // line feed
                        newModel.addLine(newLine);
                        newLine = new Line();
                        // After the break the new line starts at column 0, so the spacer is the
                        // whole right marker.
                        Text spacer = getSpacerElement(rightMarker);
                        if (spacer != null) {
                            newLine.addElement(spacer);
                        }
                        newLine.addElements(right);
                    } else {
                        // watch for overlap into next line. this is fine because we're at the end.
                        newLine.addElements(right);
                    }
                }
                
                // set line ending
                LineEnd lineEnd = line.getLineEnd();
                // Lines made by breaks above were added without a line end, so they stay unended
                // and keep the default carriage return.
                newLine.setLineEnd(lineEnd);
                // A line that is empty after conversion is dropped, unless the source line was
                // empty too, so blank lines survive.
                if (newLine.getElements().size() > 0 || line.getElements().size() < 1) {
                    newModel.addLine(newLine);
                }
                
            }
            
            return newModel;
        } catch (InvalidPrintTextModelException neverThrown) {
            // the model has become invalid somehow, which isn't possible if only
            // valid operations have been performed on a model, surely...
            throw new STSRuntimeException();
        }
        
    }
    
    /**
     * Only Text adds width, since Format and Justification report 0.
     */
    private int getCombinedLength(Vector elements) {
        if (elements == null) {
            return 0;
        }
        int length = 0;
        for (int i=0; i<elements.size(); i++) {
            Element element = (Element)elements.elementAt(i);
            length += element.length();
        }
        return length;
    }
    
    /**
     * Returns null for zero or a negative size, so callers add a spacer only when one is needed.
     */
    private Text getSpacerElement(int size) {
        String spacer = "";
        for (int i=0; i<size; i++) {
            spacer += " ";
        }
        if (spacer.length() > 0) {
            return new Text(spacer);
        }
        return null;
    }
}
