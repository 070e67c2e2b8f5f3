package sts.common;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>VectorUtils contains utility methods to aid Vector management.</p>
 */
public class VectorUtils 
{
    /**
     * Appends all of the elements in <tt>sourceVector</tt> to the elements in <tt>targetVector</tt>.
     * @param targetVector  The target Vector to which elements will be added.
     * @param sourceVector  The source of source elements to be copied.
     * @throws NullPointerException Neither <tt>targetVector</tt> nor <tt>sourceVector</tt> can be null.
     * @throws IllegalArgumentException <tt>targetVector</tt> must be a separate instance from <tt>sourceVector</tt>.
     */
    public static void appendElements(Vector targetVector, Vector sourceVector)
    {
        if (  ((targetVector == null) || (sourceVector == null)) )
                throw new NullPointerException("appendElements target or source cannot be null");
            else if (targetVector == sourceVector)
                throw new IllegalArgumentException("appendElements cannot append a Vector to itself");
        
        for (Enumeration e = sourceVector.elements(); e.hasMoreElements();)
        {
            // The elements are shared, not copied, and keep their order at the end of the target.
            targetVector.addElement(e.nextElement());
        }
    }

    /**
     * Dummy Constructor, this class is not meant to ever be instantiated
     */
    private VectorUtils()
    {
    }
}
