package sts.logging.pretty;

import java.util.Hashtable;

/**
 * Allow to create customized string representations for java objects.<br>
 * <p/>
 * For each object type, this class can be configured to use a different prettifier, so the
 * <code>Pretty</code> class can act as a broker for different string representations.<br>
 * <p/>
 * <code>Pretty</code> class will start the "pretty" string creation logic by building a list of candidate
 * prettifiers and attempting to obtain a prettifier from it, until a non-null prettifier is obtained. The search
 * starts from the most specific candidate prettifier, moving towards the least specific one, i.e.:
 * <ul>
 * <li/>Registered prettifier. A prettifier can be registered manually for a given class ( <code>
 * putPrettifier()
 * </code>
 * ).
 * <li/>Fully qualified class name. By appending the text <code>Prettifier</code> to the class name. For example:
 * <code>javax.security.auth.SubjectPrettifier</code>.
 * <li/>Fully qualified class name, after the package
 * <code>sts.logging.pretty</code>. By prepending the class
 * name with this package and appending the text <code>Prettifier</code>. E.g., the prettifier for
 * <code>java.lang.StringBuffer</code> can be defined at
 * <code>sts.logging.pretty.java.lang.StringBufferPrettifier</code>.
 * <li/>The prettifier of the direct superclass. Recursive to <code>java.lang.Object</code>
 * </ul>
 * <p/>
 * A <code>NoPrettifier</code> will be returned if no prettifier can be found for a given class.<br>
 *
 */
public class Pretty
{
    // Constants -----------------------------------------------------------------------------------------------------

    public static final String PRETTY_CLASS = "Prettifier";
    public static final String PRETTY_PACKAGE = "sts.logging.pretty.";
    public static final Prettifier NO_PRETTIFIER = new NoPrettifier();

    // Static --------------------------------------------------------------------------------------------------------

    private static Pretty defaultInstance = null;

    /**
     * Lazily created on first use without locking, so two threads racing here may each build an
     * instance and one is kept.
     */
    public static Pretty getDefault()
    {
        if (defaultInstance == null)
        {
            defaultInstance = new Pretty();
        }
        return defaultInstance;
    }


    /**
     * A null here makes the next getDefault call build a fresh instance.
     */
    public static void setDefault(Pretty p)
    {
        defaultInstance = p;
    }

    // Attributes ----------------------------------------------------------------------------------------------------

    // Hashtable is synchronized
    private final Hashtable prettifiers = new Hashtable();

    // Constructors --------------------------------------------------------------------------------------------------

    public Pretty()
    {
        // byte[] is registered up front so it never goes through class-name discovery; the Class
        // is looked up once and cached in byteArrayClass.
        prettifiers.put(byteArrayClass == null ? (byteArrayClass = class$("[B")) : byteArrayClass, new ByteArrayPrettifier());
    }

    // Public --------------------------------------------------------------------------------------------------------

    public String string(Object object)
    {
        StringBuffer buffer = new StringBuffer();
        append(buffer, object);
        return buffer.toString();
    }


    public void append(StringBuffer buffer, Object object)
    {
        if (object == null)
        {
            buffer.append("(null)");
        }
        else
        {
            // Lookup walks registered, then same-package name, then this package, then
            // superclasses, and caches the result for the class.
            Prettifier p = getPrettifier(object.getClass());

            // The prettifier gets this Pretty back so nested values use the same registry and
            // cache.
            p.prettify(this, buffer, object);
        }
    }

    // Private -------------------------------------------------------------------------------------------------------

    /**
     * @see Pretty
     */
    private Prettifier discoverClassPrettifier(Class c)
    {
        Prettifier result = null;
        try
        {
            // Looks for a class named after c plus "Prettifier", e.g. java.util.Hashtable becomes
            // java.util.HashtablePrettifier.
            Class clz = Class.forName(c.getName() + PRETTY_CLASS);
            // Requires a public no-argument constructor; anything not implementing Prettifier is
            // rejected through the cast.
            result = (Prettifier) clz.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            // Each failure maps to NO_PRETTIFIER, which getPrettifier reads as "not found" and
            // moves to the next candidate.
            result = NO_PRETTIFIER;
        }
        catch (ClassCastException e)
        {
            result = NO_PRETTIFIER;
        }
        catch (IllegalAccessException e)
        {
            result = NO_PRETTIFIER;
        }
        catch (InstantiationException e)
        {
            result = NO_PRETTIFIER;
        }

        return result;
    }


    private Prettifier discoverClassPrettifierInThisPackage(Class c)
    {
        Prettifier result = null;
        try
        {
            // For java.util.Hashtable this builds
            // sts.logging.pretty.java.util.HashtablePrettifier.
            StringBuffer sb = new StringBuffer(PRETTY_PACKAGE).append(c.getName()).append(PRETTY_CLASS);

            Class clz = Class.forName(sb.toString());
            result = (Prettifier) clz.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            result = NO_PRETTIFIER;
        }
        catch (ClassCastException e)
        {
            result = NO_PRETTIFIER;
        }
        catch (IllegalAccessException e)
        {
            result = NO_PRETTIFIER;
        }
        catch (InstantiationException e)
        {
            result = NO_PRETTIFIER;
        }
        return result;
    }


    /**
     * @return the pretifier manually registered for this class, or null if none found.
     */
    private Prettifier getRegisteredPrettifier(Class c)
    {
        return (Prettifier) prettifiers.get(c);
    }

    /**
     * @param c the Class to get the superclass prettifier for.
     * @return NO_PRETTIFIER if c has no superclass, otherwise the prettifier found for the superclass.
     */
    private Prettifier getSuperClassPrettifier(Class c)
    {
        Prettifier result;
        Class superClass = c.getSuperclass();
        // Only java.lang.Object, interfaces, primitives and void have no superclass, so the
        // recursion always ends.
        if (superClass != null)
        {
            // Goes through getPrettifier, so each superclass result is cached as well.
            result = getPrettifier(superClass);
        }
        else
        {
            result = NO_PRETTIFIER;
        }
        return result;
    }

    // Public --------------------------------------------------------------------------------------------------------

    public Prettifier getPrettifier(Class c)
    {
        Prettifier answer;
        answer = getRegisteredPrettifier(c);
        if (answer == null)
        {
            // no registered prettifier for this class type - try to discover one in the same package
            // or in the sts.logging.pretty package

            answer = discoverClassPrettifier(c);
            // Identity comparison works because every miss returns the shared NO_PRETTIFIER
            // instance.
            if (answer == NO_PRETTIFIER)
            {
                answer = discoverClassPrettifierInThisPackage(c);
                if (answer == NO_PRETTIFIER)
                {
                    // try the superclass
                    answer = getSuperClassPrettifier(c);
                }
            }

            // Caching happens after the superclass walk too, so a class without its own prettifier
            // reuses its ancestor's directly on later calls, and a miss is stored as NO_PRETTIFIER
            // and never retried.
            putPrettifier(c, answer);
        }
        return answer;
    }

    public void putPrettifier(Class c, Prettifier p)
    {
        // Replaces any cached or discovered entry for c; later lookups of subclasses already
        // cached keep their old answer.
        prettifiers.put(c, p);
    }

    // Cached class literal for byte[] ---------------------------------------------------------------------------------

    static Class byteArrayClass;

    static  Class class$(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // Converted to an Error because the only caller uses a fixed name that must always
            // resolve.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
