package sts.common;

import java.util.Hashtable;

/**
 * Provides access to some of the fundamental registry information.
 * The registry is managed as a set of key value pairs.  The keys are Strings.
 *
 */
public abstract class BasicRegistry {

  /**
   * Version information for the registry
   */
  public static final String VERSION = "STS Basic Registry 1.10 11/05/2006";

  /**
   * String that represents true
   */
  public static final String YES="Yes";

  /**
   * String that represents false
   */
  public static final String NO="No";

  /**
   * Cache of objects that should only be instantiated only once per registry.
   */
  protected Hashtable singletonCache = new Hashtable();

  /**
   * Marker interface to indicate classes that should only be
   * instantiated only once per registry.
   *
   * @see #getPropertyAsObject(String, Class)
   */
  public static interface OnePerRegistry { }

  /**
   * Interface for classes that should be
   * configured against the registry upon creation.
   *
   * @see #getPropertyAsObject(String, Class)
   */
  public interface Configurable {

    /**
     * Configures the class from a supplied registry.
     *
     * @param registry  the registry to be configured against.
     * @throws STSRegistryException If the registry is not configured
     * correctly, an exception will be thrown.
     */
    void configure(BasicRegistry registry) throws STSRegistryException;
  }

  /**
   * Returns a string representing the current version of the registry.
   *
   * @return the version string of the registry
   */
  public static String getVersion() {
    return VERSION;
  }

  /**
   * Sets the registry value for the given key.
   * If the key is not already in the registry then it will be added.
   * If the key already exists then the existing value will be replaced.
   *
   * @param key    the key to be placed in the registry.
   * @param value  the value associated with the key.
   */
  public abstract void setProperty(String key, String value);

  /**
   * Sets the default value for a specified key, or does nothing if the
   * specified key currently has a value.
   */
  public abstract void setDefaultProperty(String key, String value);

  /**
   * Returns the String value for a specified key.
   *
   * @param key the key of the property to retrieve.
   * @return the String value for the key.
   */
  public abstract String getProperty(String key);



  /**
   * Returns a boolean value for a specified key.
   * This is determine by checking whether the property contained the value Y or y.
   * The property is set to false by default.
   *
   * @param key the key of the property to retrieve.
   * @return the boolean value for the key.
   */
  public boolean getPropertyAsBoolean(String key) {
    String value = getProperty(key);

    if (value == null || value.length() == 0) {
      return false;
    }

    int first = value.charAt(0);
    // Only the first character counts, so "Yes", "y" and "yes please" are all true, and "No", "N"
    // or anything else is false.
    return !(first != 'y' && first != 'Y');
  }

  /**
   * Returns a java.lang.Class object for a specified property.
   * The property must hold a String representation of the fully qualified path of a Class.
   * The class will not be instantiated.
   * The method will throw an STSRegistryException if the class does not exist.
   *
   * @param key the key of the property to retrieve.
   * @return the java.lang.Class for the key.
   * @throws STSRegistryException if the class does not exist or the property is not set.
   */
  public Class getPropertyAsClass(String key) throws STSRegistryException {
    try {
      // A property that is not set reaches Class.forName as null, which is caught below and
      // reported as an unset property.
      return Class.forName(getProperty(key));
    }
    catch (ClassNotFoundException e) {
      throw new STSRegistryException("The class defined in " + key + " does not exist");
    }
    catch (NullPointerException e) {
      throw new STSRegistryException("Registry property " + key + " must be set");
    }
  }

  /**
   * Returns an integer value for a specified key.
   *
   * @param key the key of the property to retrieve.
   * @return the integer value for the key, or -1 if it has no value.
   * @throws STSRegistryException declared for registry errors.
   */
  public int getPropertyAsInteger(String key) throws STSRegistryException {
    String value = getProperty(key);

    if (value == null || value.length() == 0) {
      return -1;
    } else {
      // A non-numeric value throws NumberFormatException, which is not wrapped here as it is in
      // getPropertyAsLong.
      return Integer.parseInt(value);
    }
  }


  /**
   * Returns a long value for a specified key.
   *
   * @param key the key of the property to retrieve.
   * @return the long value for the key, or -1 if it has no value.
   * @throws STSRegistryException if the value is not a valid long.
   */
  public long getPropertyAsLong(String key) throws STSRegistryException {
    try {
      String value = getProperty(key);

      // An empty or missing value gives -1, so a stored "-1" cannot be told apart from no value.
      if (value == null || value.length() == 0) {
        return -1;
      } else {
        return Long.parseLong(value);
      }
    } catch (NumberFormatException e) {
      throw new STSRegistryException("Property " + key + " does not contain a valid long value (" + e.getMessage() + ")");
    }
  }


  /**
   * Creates an instance of a class specified by a registry key. Limits
   * creating instance to subclasses of a specified superclass.
   *
   * @param key the key to the property that defines the class.
   * @param superClass The required subclass of the instantiated class.
   * @return The created instance.
   * @throws STSRegistryException If the class specified by the property key
   * does not exist or cannot be initialised.
   */
  public Object getPropertyAsObject(String key, Class superClass) throws STSRegistryException {
    // Get the class that will be used to create the instance.
    Class toCreate = getPropertyAsClass(key);

    // Check that this class is the same as or a subclass of superClass.
    if (!superClass.isAssignableFrom(toCreate)) {
      throw new STSRegistryException("Class " + toCreate.getName() + " is not an subclass of " + superClass.getName());
    }

    try {
      Object instance;

      // OnePerRegistry classes are created and configured once, then
      // served from the cache.
      if (onePerRegistryClass == null)
        onePerRegistryClass = loadClass("sts.common.BasicRegistry$OnePerRegistry");
      // Classes marked OnePerRegistry are built and configured at most once per registry, keyed by
      // their Class object; later calls get the cached instance.
      if (onePerRegistryClass.isAssignableFrom(toCreate)) {
        instance = singletonCache.get(toCreate);
        if (instance == null) {
          instance = toCreate.newInstance();
          if (instance instanceof Configurable) {
            // Configure (if the class contains this logic).
            ((Configurable) instance).configure(this);
          }
          // The instance is cached only after configure returns, so a configure that throws leaves
          // nothing in the cache and the next call tries again.
          singletonCache.put(toCreate, instance);
        }
      } else {
        // Classes not marked OnePerRegistry get a new instance on every call.
        instance = toCreate.newInstance();
        if (instance instanceof Configurable) {
          // Configure (if the class contains this logic).
          ((Configurable) instance).configure(this);
        }
        singletonCache.put(toCreate, instance);
      }
      return instance;

    } catch (IllegalAccessException e) {
      throw new STSRegistryException("Class " + toCreate.getName() + " is not accessible: " + e.getMessage());
    } catch (InstantiationException e) {
      throw new STSRegistryException("Class " + toCreate.getName() + " failed to initialise: " + e.getMessage());
    }
  }

  /**
   * Lazily resolved class of OnePerRegistry, used by getPropertyAsObject().
   */
  static Class onePerRegistryClass;

  /**
   * Loads a class by name, rethrowing a missing class as a
   * NoClassDefFoundError.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // The marker interface is part of this class, so failing to load it is treated as an error,
      // not a registry exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
