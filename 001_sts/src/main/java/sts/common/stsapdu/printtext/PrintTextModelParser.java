/*
 * Serializes a PrintTextModel back into printer bytes, the reverse of PrintTextCommandParser and
 * using the same escape codes. For each line it writes an optional font escape, then every stored
 * element in order, with Justification and Format markers as escape pairs and Text as bytes from
 * STSLanguageUtilities.getSafeBytes, then one terminator byte. Nothing is written between lines
 * besides those terminators.
 */
package sts.common.stsapdu.printtext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import sts.common.ImmutableByteArray;
import sts.common.STSLanguageUtilities;
import sts.common.STSRuntimeException;

/**
 * Parses an PrintTextModel, producing the correct STS data file format.
 */
public class PrintTextModelParser {
    
    /**
     * Constructs a new parser.
     */
    public PrintTextModelParser() {}
    
    /**
     * Takes a PrintTextModel and parses it into the correct format for
     * sending to a printer.
     */
    public ImmutableByteArray parsePrintTextModel(PrintTextModel model) {
        if (model == null) {
            throw new NullPointerException("Cannot parse null model.");
        }
        Vector lines = model.getLines();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i=0; i<lines.size(); i++) {
            Line line = (Line)lines.elementAt(i);
            Font font = line.getFont();
            // A line with no font emits no font escape; the comparisons rely on identity, so every
            // one of the seven Font constants has a branch.
            if (font != null) {
                if (font.equals(Font.STANDARD)) {
                    out.write(27);
                    // write(int) keeps the low eight bits, so 255 goes out as the byte 0xFF.
                    out.write(255);
                } else if (font.equals(Font.DOUBLE_WIDTH)) {
                    out.write(27);
                    out.write(28);
                } else if (font.equals(Font.DOUBLE_HEIGHT)) {
                    out.write(27);
                    out.write(29);
                } else if (font.equals(Font.DOUBLE_SIZE)) {
                    out.write(27);
                    out.write(30);
                } else if (font.equals(Font.QUADRUPLE_SIZE)) {
                    out.write(27);
                    out.write(31);
                } else if (font.equals(Font.COLUMNS_42)) {
                    out.write(27);
                    out.write(33);
                } else if (font.equals(Font.COLUMNS_48)) {
                    out.write(27);
                    out.write(32);
                }
            }
            // Uses the raw element list rather than the per-justification views, so markers come
            // out exactly where they were added.
            Vector elements = line.getElements();
            for (int j=0; j<elements.size(); j++) {
                Element element = (Element)elements.elementAt(j);
                if (element instanceof Justification) {
                    Justification justification = (Justification)element;
                    if (justification.equals(Justification.RIGHT)) {
                        out.write(27);
                        out.write(24);
                    } else if (justification.equals(Justification.CENTRE)) {
                        out.write(27);
                        out.write(23);
                    }
                } else if (element instanceof Format) {
                    Format format = (Format)element;
                    if (format.equals(Format.NORMAL)) {
                        out.write(27);
                        out.write(25);
                    } else if (format.equals(Format.BOLD)) {
                        out.write(27);
                        out.write(26);
                    }
                } else if (element instanceof Text) {
                    String text = ((Text)element).getText();
                    try {
                        // write(byte[]) is declared by OutputStream to throw IOException, hence
                        // the catch around it.
                        out.write(STSLanguageUtilities.getSafeBytes(text));
                    } catch (IOException neverThrown) {
                        // writing a string to a ByteArrayOutputStream shouldn't be
                        // able to throw an exception :/
                        throw new STSRuntimeException(neverThrown);
                    }
                }
            }
            LineEnd lineEnd = line.getLineEnd();
            // Line defaults its end to carriage return, so a line that was never ended, such as
            // trailing text without a terminator, still gets byte 13 here.
            if (lineEnd != null) {
                if (lineEnd.equals(LineEnd.CARRIAGE_RETURN)) {
                    out.write(13);
                } else if (lineEnd.equals(LineEnd.LINE_FEED)) {
                    out.write(10);
                }
            }
        }
        
        return ImmutableByteArray.getInstance(out);
    }
    
}
