/*
 * Turns a display text or beep event into one XML string wrapped in a display element, so it can
 * be sent as a single message to an external display. Text, menu and PIN prompt events each get
 * their own child element. Any other type leaves the display element holding only the clear flags.
 */
package sts.drivers.common.displaymessage;

/**
 * Creates an XML document to be sent to a socket or something. This could
 * do with being a lot smarter...
 */
public class DisplayTextXmlBuilder
{
private static String
    HEADER = "<?xml version=\"1.0\"?><display>",
    FOOTER = "</display>";

public String buildXml(DisplayTextEvent event)
{
    String xml = HEADER;

    // The clearAll and clearRow elements are written ahead of the content element, and both can
    // appear together.
    if(event.clearAll())
        xml += "<clearAll>true</clearAll>";

    if(event.clearRow())
        xml += "<clearRow>"+event.getRow()+"</clearRow>";

    if(event.getType().equals(DisplayTextType.TEXT))
    {
        xml += "<displayText";

        // Position and code table attributes are written only when positive, so a zero value
        // leaves the attribute out; for example column 0 and row 2 give <displayText row="2">.
        if(event.getColumn()>0)
            xml += " column=\"" +event.getColumn()+ "\"";
        if(event.getRow()>0)
            xml += " row=\"" +event.getRow()+ "\"";
        if(event.getCodeTable()>0)
            xml += " codeTable=\"" +event.getCodeTable()+ "\"";

        // Plain text and PIN prompts use only the first text entry, while menus write one item per
        // entry.
        xml += ">" +escape(event.getText()[0])+ "</displayText>";
    }
    else
    if(event.getType().equals(DisplayTextType.MENU))
    {
        xml += "<displayMenu";

        if(event.getColumn()>0)
            xml += " column=\"" +event.getColumn()+ "\"";
        if(event.getRow()>0)
            xml += " row=\"" +event.getRow()+ "\"";
        if(event.getCodeTable()>0)
            xml += " codeTable=\"" +event.getCodeTable()+ "\"";

        xml += ">";

        String[] text = event.getText();
        for(int i=0; i<text.length; i++)
            xml += "<item>"+ ((text[i]==null) ? "" : escape(text[i])) + "</item>";

        xml += "</displayMenu>";
    }
    else
    if(event.getType().equals(DisplayTextType.PIN_PROMPT))
    {
        xml += "<pinPrompt";

        if(event.getColumn()>0)
            xml += " column=\"" +event.getColumn()+ "\"";
        if(event.getRow()>0)
            xml += " row=\"" +event.getRow()+ "\"";
        if(event.getCodeTable()>0)
            xml += " codeTable=\"" +event.getCodeTable()+ "\"";

        xml += ">" +escape(event.getText()[0])+ "</pinPrompt>";
    }

    xml += FOOTER;
    return xml;
}

public String buildXml(DisplayBeepEvent event)
{
    String xml = HEADER;

    xml += "<beep>"+event.getNumberOfBeeps()+"</beep>";
    xml += FOOTER;
    return xml;
}

// escapes markup characters in display text so the document stays well formed
private static String escape(String s)
{
    if(s==null)
        return null;
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
}
}
