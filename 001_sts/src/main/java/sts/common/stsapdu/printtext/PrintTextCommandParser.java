/*
 * Turns a printer byte stream into a PrintTextModel. Plain bytes collect in a text buffer, and
 * each control byte or escape pair first flushes that buffer as one Text element, then goes to the
 * builder as a line end, font, justification or format. Ordering rules enforced by Line surface as
 * InvalidPrintTextModelException and are rewrapped as InvalidMessageException. The builder and
 * buffer are fields that are never reset, so a second call on the same parser continues building
 * the same model.
 */
package sts.common.stsapdu.printtext;

import java.io.ByteArrayInputStream;

import sts.common.ImmutableByteArray;
import sts.common.stsapdu.InvalidMessageException;

/**
 * parses print data that contains a Print Text Command
 *
 *  Parsing stops at the first zero byte or at the end of the data.
 *
 *  Known control bytes and escape sequences
 *  0x0A      - line feed
 *  0x0D      - carriage return
 *  0x1b 0xff - standard font
 *  0x1b 0x1c - double width
 *  0x1b 0x1d - double height
 *  0x1b 0x1e - double size
 *  0x1b 0x1f - quadruple size
 *  0x1b 0x20 - 48 columns
 *  0x1b 0x21 - 42 columns
 *  0x1b 0x17 - centre justify
 *  0x1b 0x18 - right justify
 *  0x1b 0x19 - normal format
 *  0x1b 0x1a - bold format
 *  0x1b 0x1b - literal escape byte
 *
 */
public class PrintTextCommandParser {
    
    PrintTextModelBuilder modelBuilder = new PrintTextModelBuilder();
    StringBuffer textBuffer = new StringBuffer();
    
    public PrintTextCommandParser() {}
    
    public PrintTextModel parsePrintTextCommand(ImmutableByteArray apdu) throws InvalidMessageException {
        try {
            ByteArrayInputStream data = new ByteArrayInputStream(apdu.getArray());
            
            // read returns 0 to 255 for a byte and -1 at the end, so the loop test stops at either
            // a zero byte or the end of data; bytes above 127 stay positive.
            int dataByte = data.read();
            
            while (dataByte > 0) {
                switch (dataByte) {
                    case 13:
                        addTextToModel();
                        modelBuilder.setLineEnd(LineEnd.CARRIAGE_RETURN);
                        break;
                    case 10:
                        addTextToModel();
                        modelBuilder.setLineEnd(LineEnd.LINE_FEED);
                        break;
                    // Flushing before the escape keeps pending text ahead of the command; for a
                    // font this flush makes the line non-empty, so "AB" followed by 0x1b 0x1c
                    // fails because setFont requires an empty line.
                    case 27:
                        addTextToModel();
                        // A lone escape as the last byte reads -1 here, which falls to the default
                        // case and is rejected.
                        dataByte = data.read();
                        switch (dataByte) {
                            case 255:
                                modelBuilder.setFont(Font.STANDARD);
                                break;
                            case 28:
                                modelBuilder.setFont(Font.DOUBLE_WIDTH);
                                break;
                            case 29:
                                modelBuilder.setFont(Font.DOUBLE_HEIGHT);
                                break;
                            case 30:
                                modelBuilder.setFont(Font.DOUBLE_SIZE);
                                break;
                            case 31:
                                modelBuilder.setFont(Font.QUADRUPLE_SIZE);
                                break;
                            case 23:
                                modelBuilder.setJustification(Justification.CENTRE);
                                break;
                            case 24:
                                modelBuilder.setJustification(Justification.RIGHT);
                                break;
                            case 25:
                                modelBuilder.setFormat(Format.NORMAL);
                                break;
                            case 26:
                                modelBuilder.setFormat(Format.BOLD);
                                break;
                            case 33:
                                modelBuilder.setFont(Font.COLUMNS_42);
                                break;
                            case 32:
                                modelBuilder.setFont(Font.COLUMNS_48);
                                break;
                            
                            // A doubled escape is kept as a literal byte in the text rather than
                            // starting a command.
                            case 27:
                                textBuffer.append((char)dataByte);
                                break;
                                
                            default:
                                throw new InvalidMessageException("Unknown escape sequence in PrintText data.");
                        }
                        
                        break;
                        
                    default:
                        // Each byte maps to the char with the same code, so 0xE9 becomes char 233.
                        textBuffer.append((char)dataByte);
                }
                
                dataByte = data.read();
                
            }
            
            // Flushes trailing text; a final line without a terminator stays unended and keeps
            // Line's default carriage-return end.
            addTextToModel();
            
        } catch (InvalidPrintTextModelException ex) {
            throw new InvalidMessageException("Unable to construct model.", ex);
        }
        
        return modelBuilder.getPrintTextModel();
    }
    
    /**
     * Adds the buffer as one Text and replaces it only when non-empty, so adjacent commands never
     * create empty Text elements.
     */
    private void addTextToModel() throws InvalidPrintTextModelException {
        if (textBuffer.length() > 0) {
            modelBuilder.addText(textBuffer.toString());
            textBuffer = new StringBuffer();
        }
    }
    
}
