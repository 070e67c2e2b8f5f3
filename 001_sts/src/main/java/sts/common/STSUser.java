/*
 * Reads lines from standard input and writes text and hex to standard output. Each readString
 * call, including those made by the prompt and readInt variants, goes through one static
 * BufferedReader that all instances share. writeHex keeps its loop index and current character in
 * instance fields, so concurrent calls on one instance share them.
 */
package sts.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <p>This is the STSUser class, a simple console input and output helper.</p>
 */

public class STSUser
{
    private static final String version = "STS User 1.10 19/02/2002";

    public static String getVersion()
    {
        return version;
    }
    
    byte [] bArray = new byte[256];
    int ix;
    char ch;

    /**
     * Records which System.in stream the cached reader wraps, so a later System.setIn can be
     * detected.
     */
    private static InputStream consoleIn;
    private static BufferedReader console;

    public String readString()
    {	
        String command = null;
        try
        {
            // One reader is shared by all calls on the same System.in, so input buffered beyond
            // the line is kept. End of input gives null.
            BufferedReader reader;
            synchronized (STSUser.class)
            {
                // Rebuilding the reader discards any input still buffered from the old stream.
                if (console == null || consoleIn != System.in)
                {
                    consoleIn = System.in;
                    console = new BufferedReader(new InputStreamReader(consoleIn));
                }
                reader = console;
            }
            // Reading happens outside the lock; null is returned both at end of input and after an
            // IOException.
            command = reader.readLine();
        }
        catch(IOException ioe){ioe.printStackTrace();}

        return command;
    }

    public String readString(String prompt)
    {
        System.out.print(prompt);
        return readString();
    }
    
    public int readInt(String prompt)
    {
        int n;
        
        while(true)
        {
            if(prompt != ""){System.out.print(prompt);} 
            try
            {
        	    // Surrounding whitespace is trimmed, so " 42 " gives 42; other text prints a
        	    // bell-prefixed message and the loop prompts again.
        	    n = Integer.valueOf(readString().trim()).intValue();
        	    return n;
        	}
        	catch(NumberFormatException nfe){System.out.println("\007Not an integer, try again...");}
        }
    }
    
    public int readInt()
        throws IOException
    {return readInt("");}
    
    public void write(String output)
    { 
        System.out.print(output);
    }
    
    public void writeln(String output)
    { 
        System.out.print(output + "\n");
    }
        
    /////
    // Prints the bytes in hex
    /////
    public void writeHex(byte [] bData, int bStart, int bLength)
    {	
        for(ix = bStart; ix < bStart + bLength; ix++)
        {
            // The mask clears sign-extended bits, so byte 0xA5 gives high nybble 10, printed as
            // 'A', then low nybble 5.
            ch = (char)((bData[ix] >> 4) & 0x0f);
            if (ch > 9)
                ch = (char)(ch + 'A' - 10);
            else ch = (char)(ch + '0');

            System.out.print(ch);	
            
            ch = (char)(bData[ix] & 0x0f);
            if (ch > 9)
                ch = (char)(ch + 'A' - 10);
            else ch = (char)(ch + '0');

            System.out.print(ch);
        }
        return;
    }
}
