/*
 * Turns a device display message into ordered text, menu, PIN prompt, clear and beep commands on a
 * DisplayTextListenersManager, whose registered listeners carry them to the display. Each message
 * is handled in passes: first the four numbered rows are translated, then those rows are shown in
 * order, then the containers from the message's enumeration are shown, and last come the message's
 * own beeps and pause. A row or container is shown only if every row it names as a dependency
 * produced text in the first pass. The pending clear-all flag and the language are kept in fields,
 * so both carry over from one event to the next.
 */
package sts.drivers.common.displaymessage;

import java.util.Enumeration;
import java.util.Vector;

import sts.common.LanguageRegistry;

/**
 * Listens for messages from the device and dispatches the relevant commands to
 * the external display.
 */
public class TranslatingDisplayMessageListener
implements DisplayMessageListener
{
/**
 * Receives every display, clear and beep command this class issues.
 */
DisplayTextListenersManager displayTextListenersManager;
/**
 * Two-letter target language; a prompt element with its own two-letter language replaces it here,
 * and the replacement stays for later rows and events.
 */
String language;
/**
 * Pending clear-all: set by a clear-all message or after a menu or PIN prompt is shown, and used
 * up by the next row or container that is displayed, which clears the whole display first.
 */
boolean messageClearAll = false;

public TranslatingDisplayMessageListener(String language)
{
    displayTextListenersManager = new DisplayTextListenersManager();
    this.language = language;
}

public void addTextDisplayListener(DisplayTextListener listener)
{
    displayTextListenersManager.addListener(listener);
}

public void removeTextDisplayListener(DisplayTextListener listener)
{
    displayTextListenersManager.removeListener(listener);
}

public void eventOccured(DisplayMessageEvent event)
{
    DisplayMessage message = event.getMessage();
    LanguageRegistry registry = event.getRegistry();
    int codeTable = message.getCodeTable();

    // The flag is not reset when the message lacks clear-all, so a request still pending from an
    // earlier event is kept.
    if(message.isClearAll())
        messageClearAll = true;

    // The index is the row number minus one; null means the row is not shown, while an empty
    // string means a forced row that produced no text.
    String[] rowText = new String[4];

// get the text for the rows, do this up front to examine dependencies
    int rowNumber = 1;
    while(rowNumber<5)
    {
        DisplayMessageRow row = message.getRow(rowNumber);
        if(row!=null) // there's a row for this number
        {
            String[] text = translateRow(row, registry);
            // A row counts as present when its translation is non-empty or it is forced; for
            // example, row 3 translating to nothing and not forced leaves rowText[2] null, so row
            // 3 is skipped and so is anything that depends on it.
            if((text!=null && text.length>0 && text[0]!=null && text[0].length()>0) ||
               row.isForced())
                rowText[rowNumber-1] = (text!=null) ? text[0] : "";
        }
        rowNumber++;
    }

// actually display the rows in order
    rowNumber = 1;
    while(rowNumber<5)
    {
        DisplayMessageRow row = message.getRow(rowNumber);
        if(row!=null) // there's a row for this number
        {
            boolean dependenciesOK = true;
            int[] dependencies = row.getDependencies();
            if(dependencies!=null)
            {
                for(int i=0; i<dependencies.length; i++)
                {
                    // Dependencies are 1-based row numbers checked against the first pass, so a
                    // dependency on row 1 looks at rowText[0].
                    if(rowText[dependencies[i]-1]==null)
                    {
                        dependenciesOK = false;
                        break;
                    }
                }
            }

            if(dependenciesOK && rowText[rowNumber-1]!=null)
            {
                // The row clear runs before any clear-all and before the text is drawn.
                if(row.isClear())
                    displayTextListenersManager.clearRow(rowNumber);

                if(messageClearAll || row.isClearAll())
                {
                    displayTextListenersManager.clearAll();
                    // Dropping the pending flag here stops the next displayed element from wiping
                    // this row again.
                    messageClearAll = false;
                }
                // Rows here are drawn at their own start column and row number, unlike rows inside
                // containers below.
                displayTextListenersManager.displayText(row.getStartColumn(),
                                                        rowNumber, rowText[rowNumber-1],
                                                        codeTable);

                int beeps = row.getNumberOfBeeps();
                if(beeps>0)
                    displayTextListenersManager.beep(beeps);
                long pause = row.getPause();
                if(pause>0)
                {
                    try
                    {
                        // The pause blocks the calling thread before the next row; an interrupt
                        // just ends it early.
                        Thread.sleep(pause);
                    }
                    catch(InterruptedException ignore)
                    {}
                }
            }
        }
        rowNumber++;
    }

// display the message containers in order, with rows/menu/pin prompt/whatever
// are not contained in containers being displayed first, in row no order
    Enumeration e = message.getUnorderedElementContainerEnumeration();
    while(e.hasMoreElements())
    {
        DisplayMessageElementContainer container = (DisplayMessageElementContainer)e.nextElement();
        boolean dependenciesOK = true;
        int[] dependencies = container.getDependencies();
        if(dependencies!=null)
        {
            for(int i=0; i<dependencies.length; i++)
            {
                if(rowText[dependencies[i]-1]==null)
                {
                    dependenciesOK = false;
                    break;
                }
            }
        }

        if(dependenciesOK)
        {
            if(messageClearAll || container.isClearAll())
            {
                displayTextListenersManager.clearAll();
                messageClearAll = false;
            }

            String[] textArray = null;

            if(container instanceof DisplayMessageRow)
            {
                textArray = translateRow((DisplayMessageRow)container, registry);
                // A row inside a container is translated again here and drawn through displayText
                // without a position.
                if((textArray!=null && textArray.length>0 && textArray[0]!=null && textArray[0].length()>0) ||
                    container.isForced())
                    displayTextListenersManager.displayText((textArray!=null) ? textArray[0] : "", codeTable);
            }
 
            if(container instanceof DisplayMessageMenu)
            {
                textArray = translateMenu((DisplayMessageMenu)container, registry);
                if((textArray!=null && textArray.length>0) || container.isForced())
                {
                    // A forced menu with no items is still sent, as an empty array.
                    displayTextListenersManager.displayMenu((textArray!=null) ? textArray : new String[0], codeTable);

// set clearAll flag so next will clear if clear all not set
                    messageClearAll = true;
                }
            }

            if(container instanceof DisplayMessagePinPrompt)
            {
                textArray = translatePinPrompt((DisplayMessagePinPrompt)container, registry);
                if((textArray!=null && textArray.length>0 && textArray[0]!=null && textArray[0].length()>0) ||
                    container.isForced())
                {
                    // A forced PIN prompt with no text is sent with a single empty string.
                    displayTextListenersManager.displayPinPrompt((textArray!=null) ? textArray : new String[] { "" }, codeTable);

// set clearAll flag so next will clear if clear all not set
                    messageClearAll = true;
                }
            }

            // A container that passes its dependencies adds its own beeps and pause even when
            // nothing was drawn because its text was empty.
            int beeps = container.getNumberOfBeeps();
            if(beeps>0)
                displayTextListenersManager.beep(beeps);
            long pause = container.getPause();
            if(pause>0)
            {
                try
                {
                    Thread.sleep(pause);
                }
                catch(InterruptedException ignore)
                {}
            }
        }
    }

    // The message-level beeps and pause come last and run even if no row or container was
    // displayed.
    int beeps = message.getNumberOfBeeps();
    if(beeps>0)
        displayTextListenersManager.beep(beeps);
    long pause = message.getPause();
    if(pause>0)
    {
        try
        {
            Thread.sleep(pause);
        }
        catch(InterruptedException ignore)
        {}
    }
}

private String[] translateRow(DisplayMessageRow row, LanguageRegistry registry)
{
    // A null or empty parse result becomes null, so callers treat it as no text.
    String s = row.parseRow(registry, language);
    if(s!=null && s.length()>0)
        return new String[] { s };
    else
        return null;
}

private String[] translateMenu(DisplayMessageMenu menu, LanguageRegistry registry)
{
    // Collects non-empty strings from text and prompt elements in enumeration order; null elements
    // and other element types are skipped.
    Vector itemText = new Vector();

    Enumeration e = menu.getElements();
    while(e.hasMoreElements())
    {
        DisplayMessageElement element = (DisplayMessageElement)e.nextElement();
        if(element!=null)
        {
            if(element instanceof DisplayMessageElement_text)
            {
                DisplayMessageElement_text text = (DisplayMessageElement_text)element;
                String s = text.getText();
                if(s!=null && s.length()>0)
                    itemText.addElement(s);
            }
            else
            if(element instanceof DisplayMessageElement_prompt)
            {
                DisplayMessageElement_prompt prompt = (DisplayMessageElement_prompt)element;
                String lang = prompt.language; // pick up language override
                // Only a two-character override is taken, and it is written to the field, so it
                // also governs later prompts, rows and events.
                if(lang!=null && lang.length()==2)
                    language = lang;
                String s = prompt.getText(registry, language);
                if(s!=null && s.length()>0)
                    itemText.addElement(s);
            }
        } // end if not null
    } // end while more elements

    // When nothing was collected this returns null rather than an empty array, which the caller
    // treats as nothing to show unless the menu is forced.
    if(itemText.size()>0)
    {
        String[] text = new String[itemText.size()];
        for(int i=0; i<itemText.size(); i++)
            text[i] = (String)itemText.elementAt(i);
        return text;
    }
    else
        return null;
}

/**
 * Does the same collection as translateMenu, including the lasting language override, over a PIN
 * prompt's elements.
 */
private String[] translatePinPrompt(DisplayMessagePinPrompt pinPrompt, LanguageRegistry registry)
{
    Vector itemText = new Vector();

    Enumeration e = pinPrompt.getElements();
    while(e.hasMoreElements())
    {
        DisplayMessageElement element = (DisplayMessageElement)e.nextElement();
        if(element!=null)
        {
            if(element instanceof DisplayMessageElement_text)
            {
                DisplayMessageElement_text text = (DisplayMessageElement_text)element;
                String s = text.getText();
                if(s!=null && s.length()>0)
                    itemText.addElement(s);
            }
            else
            if(element instanceof DisplayMessageElement_prompt)
            {
                DisplayMessageElement_prompt prompt = (DisplayMessageElement_prompt)element;
                String lang = prompt.language; // pick up language override
                if(lang!=null && lang.length()==2)
                    language = lang;
                String s = prompt.getText(registry, language);
                if(s!=null && s.length()>0)
                    itemText.addElement(s);
            }
        } // end if not null
    } // end while more elements

    if(itemText.size()>0)
    {
        String[] text = new String[itemText.size()];
        for(int i=0; i<itemText.size(); i++)
            text[i] = (String)itemText.elementAt(i);
        return text;
    }
    else
        return null;
}
}
