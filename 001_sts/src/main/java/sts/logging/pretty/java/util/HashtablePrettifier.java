/*
 * Renders a Hashtable as Hashtable[key=>value;key=>value] in the table's enumeration order. Each
 * key and value goes back through the Pretty instance passed in, so nested objects get their own
 * prettifiers. Pretty finds this class by its package-prefixed lookup for java.util.Hashtable, and
 * subclasses reach it through the superclass step.
 */
package sts.logging.pretty.java.util;

import java.util.Enumeration;
import java.util.Hashtable;

import sts.logging.pretty.Prettifier;
import sts.logging.pretty.Pretty;

/**
 * Hashtable prettifier: key=>value pairs separated by ';'.
 *
 */
public class HashtablePrettifier implements Prettifier
{
    // Prettifier implementation -------------------------------------------------------------------------------------

    public void prettify(Pretty pretty, StringBuffer buffer, Object object)
    {
        Hashtable h = (Hashtable)object;

        buffer.append("Hashtable[");
        Enumeration e = h.keys();
        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            Object value = h.get(key);
            pretty.append(buffer, key);
            buffer.append("=>");
            pretty.append(buffer, value);
            // The ';' is written only while more keys remain, so no separator trails the last
            // pair; an empty table gives "Hashtable[]".
            if (e.hasMoreElements())
            {
                buffer.append(';');
            }
        }
        buffer.append(']');
    }
}
