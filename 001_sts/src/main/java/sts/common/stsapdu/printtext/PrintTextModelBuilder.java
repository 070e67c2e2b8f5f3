/*
 * Assembles a PrintTextModel one command at a time, keeping the line currently being filled. A
 * line is created on demand and added to the model at once, then released when its line end is
 * set, so the next command opens a fresh line.
 */
package sts.common.stsapdu.printtext;

/**
 * class to carry out the actual construction of a print text model
 */
public class PrintTextModelBuilder {
    
    private PrintTextModel printableText = new PrintTextModel();
    private Line currentLine = null;
    
    /**
     * constructs a new PrintTextModelBuilder object.
     */
    public PrintTextModelBuilder() {}
    
    /**
     * Returns the result of model building, the created PrintTextModel object.
     */
    public PrintTextModel getPrintTextModel() {
        return printableText;
    }
    
    public void startNewLine() {
        currentLine = new Line();
        printableText.addLine(currentLine);
    }
    
    private void checkIsLine() {
        if (currentLine == null) {
            startNewLine();
        }
    }
    
    public void addText(String text) throws InvalidPrintTextModelException {
        checkIsLine();
        currentLine.addElement(new Text(text));
    }
    
    public void setFormat(Format format) throws InvalidPrintTextModelException {
        checkIsLine();
        currentLine.addElement(format);
    }
    
    public void setJustification(Justification justification) throws InvalidPrintTextModelException {
        checkIsLine();
        currentLine.addElement(justification);
    }
    
    public void setFont(Font font) throws InvalidPrintTextModelException {
        checkIsLine();
        currentLine.setFont(font);
    }
    
    public void setLineEnd(LineEnd lineEnd) throws InvalidPrintTextModelException {
        // With no open line this creates one, so two line ends in a row yield an empty line: "A"
        // CR CR gives a line with Text A and a line holding only its end.
        checkIsLine();
        currentLine.setLineEnd(lineEnd);
        currentLine = null;
    }
}
