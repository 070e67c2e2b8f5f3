/*
 * Represents the Get Printer Status response. The non-standard form it adds holds four status
 * bytes followed by STSSerialPortConstants.RESP_OK_IBA. The four bytes give paper detect, default
 * justification, default font and default format, each limited to the constants declared here.
 * parseNonStandardArray and the setters fill the four fields, createNonStandardImmutableByteArray
 * encodes them back in the same order, and clearNonStandardParsedContent resets them to not
 * applicable, left, standard and normal.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;
import sts.drivers.common.STSSerialPortConstants;

public class STSAPDUGetPrinterStatusResponse extends AbstractSTSAPDUSemiStandardResponse {
    /**
     * Paper detect accepts only 0x00 to 0x02; any other byte is rejected by parsing and by
     * setPaperDetect.
     */
    public static final int PAPER_DETECT_PAPER_LOADED = 0x00;
    public static final int PAPER_DETECT_PAPER_OUT = 0x01;
    public static final int PAPER_DETECT_NOT_APPLICABLE = 0x02;

    public static final int DEFAULT_JUSTIFICATION_LEFT = 0x00;
    public static final int DEFAULT_JUSTIFICATION_RIGHT = 0x01;
    public static final int DEFAULT_JUSTIFICATION_CENTRE = 0x02;

    /**
     * Seven font codes, 0x00 to 0x06, are the only values parsing and setDefaultPrintFont accept.
     */
    public static final int DEFAULT_FONT_STANDARD = 0x00;
    public static final int DEFAULT_FONT_DOUBLE_WIDTH = 0x01;
    public static final int DEFAULT_FONT_DOUBLE_HEIGHT = 0x02;
    public static final int DEFAULT_FONT_DOUBLE_SIZE = 0x03;
    public static final int DEFAULT_FONT_QUADRUPLE_SIZE = 0x04;
    public static final int DEFAULT_FONT_48_COLUMN = 0x05;
    public static final int DEFAULT_FONT_42_COLUMN = 0x06;

    public static final int DEFAULT_FORMAT_NORMAL = 0x00;
    public static final int DEFAULT_FORMAT_BOLD = 0x01;

    private int paperDetect = PAPER_DETECT_NOT_APPLICABLE;
    private int defaultJustification = DEFAULT_JUSTIFICATION_LEFT;
    private int defaultFont = DEFAULT_FONT_STANDARD;
    private int defaultFormat = DEFAULT_FORMAT_NORMAL;

    public STSAPDUGetPrinterStatusResponse() {
        super();
    }

    public STSAPDUGetPrinterStatusResponse(ImmutableByteArray responseByteArray) {
        super(responseByteArray);
    }

    // AbstractSTSAPDUSemiStandardResponse abstract method implementations

    protected boolean parseNonStandardArray(ImmutableByteArray message) throws InvalidMessageException {
        // Only a six-byte message ending in RESP_OK_IBA is taken as this form. Anything else
        // returns false, and the fields are left as they were.
        if (message.length() == 6 && message.endsWith(STSSerialPortConstants.RESP_OK_IBA)) {
            // Each byte is stored before it is checked, so a bad value stays in its field when the
            // exception is thrown, and fields read before it keep their new values. A font byte of
            // 0x07 throws after paper detect and justification are set, with defaultFont already
            // holding 7.
            paperDetect = message.get(0);
            if (paperDetect != PAPER_DETECT_PAPER_LOADED && paperDetect != PAPER_DETECT_PAPER_OUT && paperDetect != PAPER_DETECT_NOT_APPLICABLE) {
                throw new InvalidMessageException("Get printer status response has invalid Paper Detect value.");
            }
            defaultJustification = message.get(1);
            if (defaultJustification != DEFAULT_JUSTIFICATION_LEFT && defaultJustification != DEFAULT_JUSTIFICATION_RIGHT && defaultJustification != DEFAULT_JUSTIFICATION_CENTRE) {
                throw new InvalidMessageException("Get printer status response has invalid Default Print Justification value.");
            }
            defaultFont = message.get(2);
            if (defaultFont != DEFAULT_FONT_STANDARD && defaultFont != DEFAULT_FONT_DOUBLE_WIDTH && defaultFont != DEFAULT_FONT_DOUBLE_HEIGHT && defaultFont != DEFAULT_FONT_DOUBLE_SIZE && defaultFont != DEFAULT_FONT_QUADRUPLE_SIZE && defaultFont != DEFAULT_FONT_48_COLUMN && defaultFont != DEFAULT_FONT_42_COLUMN) {
                throw new InvalidMessageException("Get printer status response has invalid Default Print Font value.");
            }
            defaultFormat = message.get(3);
            if (defaultFormat != DEFAULT_FORMAT_NORMAL && defaultFormat != DEFAULT_FORMAT_BOLD) {
                throw new InvalidMessageException("Get printer status response has invalid Default Print Format value.");
            }
            return true;
        }
        return false;
    }

    protected ImmutableByteArray createNonStandardImmutableByteArray() {
        // Each field is cast to a byte in the order parseNonStandardArray reads them, and then
        // RESP_OK_IBA is appended. Paper out with centre, double width and bold gives 01 02 01 01
        // followed by those bytes.
        byte[] response = {(byte) paperDetect, (byte) defaultJustification, (byte) defaultFont, (byte) defaultFormat};
        return ImmutableByteArray.getInstance(response).append(STSSerialPortConstants.RESP_OK_IBA);
    }

    protected void clearNonStandardParsedContent() {
        paperDetect = PAPER_DETECT_NOT_APPLICABLE;
        defaultJustification = DEFAULT_JUSTIFICATION_LEFT;
        defaultFont = DEFAULT_FONT_STANDARD;
        defaultFormat = DEFAULT_FORMAT_NORMAL;
    }

    // Accessors

    public int getPaperDetect() {
        // Getters return the stored values, which after a failed parse may include the invalid
        // byte that caused the failure.
        accessorCalled();
        return paperDetect;
    }

    public int getDefaultPrintJustification() {
        accessorCalled();
        return defaultJustification;
    }

    public int getDefaultPrintFont() {
        accessorCalled();
        return defaultFont;
    }

    public int getDefaultPrintFormat() {
        accessorCalled();
        return defaultFormat;
    }

    // Mutators

    public void setPaperDetect(int paperDetect) throws IllegalArgumentException {
        // The range is checked before mutatorCalled, so an invalid value throws with neither that
        // call nor a change to the field. The other three setters follow the same pattern with
        // their own constants.
        if (paperDetect != PAPER_DETECT_PAPER_LOADED && paperDetect != PAPER_DETECT_PAPER_OUT && paperDetect != PAPER_DETECT_NOT_APPLICABLE) {
            throw new IllegalArgumentException("Invalid Paper Detect argument; argument out of range.");
        } else {
            mutatorCalled();
            this.paperDetect = paperDetect;
        }
    }

    public void setDefaultPrintJustification(int defaultJustification) throws IllegalArgumentException {
        if (defaultJustification != DEFAULT_JUSTIFICATION_LEFT && defaultJustification != DEFAULT_JUSTIFICATION_RIGHT && defaultJustification != DEFAULT_JUSTIFICATION_CENTRE) {
            throw new IllegalArgumentException("Invalid Default Justification argument; argument out of range.");
        } else {
            mutatorCalled();
            this.defaultJustification = defaultJustification;
        }
    }

    public void setDefaultPrintFont(int defaultFont) throws IllegalArgumentException {
        if (defaultFont != DEFAULT_FONT_STANDARD && defaultFont != DEFAULT_FONT_DOUBLE_WIDTH && defaultFont != DEFAULT_FONT_DOUBLE_HEIGHT && defaultFont != DEFAULT_FONT_DOUBLE_SIZE && defaultFont != DEFAULT_FONT_QUADRUPLE_SIZE && defaultFont != DEFAULT_FONT_48_COLUMN && defaultFont != DEFAULT_FONT_42_COLUMN) {
            throw new IllegalArgumentException("Invalid Default Font argument; argument out of range.");
        } else {
            mutatorCalled();
            this.defaultFont = defaultFont;
        }
    }

    public void setDefaultPrintFormat(int defaultFormat) throws IllegalArgumentException {
        if (defaultFormat != DEFAULT_FORMAT_NORMAL && defaultFormat != DEFAULT_FORMAT_BOLD) {
            throw new IllegalArgumentException("Invalid Default Print Format argument; argument out of range.");
        } else {
            mutatorCalled();
            this.defaultFormat = defaultFormat;
        }
    }
}
