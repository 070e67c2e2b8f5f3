/*
 * Builds and parses the Display Text Using Code Table command. It uses instruction 0x05 and a
 * fixed P2 of 0x01, takes P1 from the display value, and sends a payload of code table index,
 * column, row and then the text bytes. The setters and the parse hooks fill the same five fields,
 * and the create hooks read them back when the message is built. clearParsedContent returns every
 * field to the values the field initialisers give.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

public class STSAPDUDisplayTextUsingCodeTableCommand extends AbstractSTSAPDUCommand {
    public static final int INS = 0x05;
    public static final int P2 = 0x01;

    /**
     * Sent as P1 instead of a constant, which is why the class has no P1 constant. It defaults to
     * 0, while code table index, row and column default to 1.
     */
    private int display = 0;
    private int codeTableIndex = 1;
    private int row = 1;
    private int column = 1;
    private ImmutableByteArray textBytes = ImmutableByteArray.EMPTY_ARRAY;

    public STSAPDUDisplayTextUsingCodeTableCommand() {
    }

    public STSAPDUDisplayTextUsingCodeTableCommand(ImmutableByteArray commandByteArray) {
        super(commandByteArray);
    }

    public STSAPDUDisplayTextUsingCodeTableCommand(byte[] commandByteArray) {
        super(commandByteArray);
    }

    // Accessors

    public int getDisplay() {
        accessorCalled();
        return display;
    }

    public int getCodeTableIndex() {
        accessorCalled();
        return codeTableIndex;
    }

    public int getColumn() {
        accessorCalled();
        return column;
    }

    public int getRow() {
        accessorCalled();
        return row;
    }

    public ImmutableByteArray getTextBytes() {
        accessorCalled();
        return textBytes;
    }

    // Mutators

    public void setDisplay(int display) {
        mutatorCalled();
        this.display = display;
    }

    public void setCodeTableIndex(int codeTableIndex) {
        mutatorCalled();
        this.codeTableIndex = codeTableIndex;
    }

    public void setColumn(int column) {
        mutatorCalled();
        this.column = column;
    }

    public void setRow(int row) {
        mutatorCalled();
        this.row = row;
    }

    public void setText(ImmutableByteArray textBytes) {
        mutatorCalled();
        this.textBytes = textBytes;
    }

    // AbstractSTSAPDUMessage abstract method implementations

    protected void clearParsedContent() {
        // Restores the same defaults as the field initialisers, so a cleared command encodes the
        // same bytes as a newly constructed one.
        display = 0;
        codeTableIndex = 1;
        row = 1;
        column = 1;
        textBytes = ImmutableByteArray.EMPTY_ARRAY;
    }

    /**
     * Also used as the prefix of the parse error message in parsePayload.
     */
    protected String getName() {
        return "Display Text Using Code Table";
    }

    // AbstractSTSAPDUCommand abstract method implementations

    protected int createIns() {
        return INS;
    }

    protected int createP1() {
        return display;
    }

    protected int createP2() {
        return P2;
    }

    protected void createPayload(ByteArrayOutputStream buffer) {
        // Fields go out as code table index, column, row, which is not the setter order, and
        // parsePayload reads them back in this order. ByteArrayOutputStream.write keeps only the
        // low eight bits. Index 2, column 5, row 3 and text 41 42 give 02 05 03 41 42, while a
        // column of 260 would be written as 04.
        buffer.write(codeTableIndex);
        buffer.write(column);
        buffer.write(row);
        textBytes.writeInto(buffer);
    }

    protected void parseIns(int ins) throws InvalidMessageException {
        parseFixedIns(INS, ins);
    }

    protected void parseP1(int p1) throws InvalidMessageException {
        // We allow any value of P1
        this.display = p1;
    }

    protected void parseP2(int p2) throws InvalidMessageException {
        parseFixedP2(P2, p2);
    }

    protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
        // A payload shorter than three bytes is rejected. Otherwise the first three bytes fill the
        // header fields and everything from the fourth byte on becomes the text.
        if (payload.length() < 3) {
            throw new InvalidMessageException(getName() + " payload must contain at least code table index, column and row");
        }
        codeTableIndex = payload.get(0);
        column = payload.get(1);
        row = payload.get(2);
        textBytes = payload.region(3);
    }
}
