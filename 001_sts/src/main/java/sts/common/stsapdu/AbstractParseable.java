package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * Abstract class to represent a response or command to the STS PIN
 * pad either for sending to it (commands) or returning from it (responses). The message
 * is broken up into the relevant parts such as CLA, INS, P1, P2 and payload.
 * Alternatively the response will reflect an error condition such as SERIAL_PORT_NOT_RESPONDING.
 * Each derived class can provide constructors for constructing from raw bytes and
 * constructors for constructing from the fields and payload separately.
 *
 * An instance of this class holds a byte array representing the data.
 * If we are constructing from individual parts then this is created lazily. If we are constructing from
 * a byte array then it is only parsed when a field is first accessed or mutated.
 */
public abstract class AbstractParseable {
    /**
     * The raw message. Either built from the fields on request, parsed into
     * the fields on request, or just stored.
     */
    private ImmutableByteArray messageCache;

    /**
     * Indicates whether the (byte array) messageCache has been parsed or not.
     */
    private boolean parsed = false;

    /**
     * Indicates whether the (byte array) messageCache was parsed correctly
     * or not.
     */
    private boolean valid = false;

    /**
     * Constructor for building a message from its fields; there is nothing to parse.
     */
    public AbstractParseable() {
        // Nothing was supplied to parse, so the fields are authoritative and the raw bytes are
        // built only on first request.
        parsed = true;
    }
    
    /**
     * Standard constructor for constructing from byte[]s
     *
     * @param message The <code>byte[]</code> message (STS command or response) to pass in.
     */
    public AbstractParseable(byte[] message) {
        // A null array stays null here, so getImmutableByteArray will later build the message from
        // the fields instead of parsing.
        this(message == null ? null : ImmutableByteArray.getInstance(message));
    }

    /**
     * Standard constructor for constructing from ImmutableByteArrays
     *
     * @param message The <code>ImmutableByteArray</code> message (STS command or response) to pass in.
     */
    public AbstractParseable(ImmutableByteArray message) {
        // Parsing is deferred until a field is first read or written; a bad message is only
        // detected then.
        parsed = false;
        messageCache = message;
    }

    /**
     * Utility method to set initial responses.
     *
     * @param message
     */
    protected void setResponse(byte[] message) {
        setResponse(ImmutableByteArray.getInstance(message));
    }

    /**
     * Utility method to set initial responses.
     *
     * @param message
     */
    protected void setResponse(ImmutableByteArray message) {
        // Replaces the whole message and forces a fresh parse on next access, so fields set
        // earlier are overwritten by the parsed values.
        messageCache = message;
        parsed = false;
    }

    /**
     * Standard getter.
     *
     * @return True if the message was in a valid format and could be parsed successfully.
     */
    public final boolean isValid() {
        // Triggers the deferred parse, so the first call on a byte-built instance may flip valid
        // to false.
        accessorCalled();
        return valid;
    }


    /**
     * Ensures that the message is in a valid format.
     * @throws InvalidMessageException If the message is not in a valid format
     * and so cannot be parsed successfully. If it is valid then no exception occurs.
     */
    public final void ensureValid() throws InvalidMessageException {
        // Unlike the lazy path, this parses even if already parsed and lets the exception escape;
        // valid stays false if parseArray throws.
        valid = false;
        parseArray(getImmutableByteArray());
        valid = true;
        parsed = true;

    }

    /**
     * Returns the full message as a byte[].
     *
     * @return A byte[] of the appropriate STS command or response including all bytes.
     */
    public final byte[] getByteArray() {
        return getImmutableByteArray().getArray();
    }

    /**
     * Returns the full message, creating it from the fields if it is not cached.
     *
     * @return An ImmutableByteArray of the appropriate STS command or response including all bytes.
     */
    public final ImmutableByteArray getImmutableByteArray() {
        // A null cache means the fields have been changed or were never serialized; rebuilding
        // from fields yields a valid message by construction.
        if (messageCache == null) {
            messageCache = createImmutableByteArray();
            valid = true;
        }
        return messageCache;
    }

    /**
     * Generic message creation routine that returns the
     * fully formatted message as an ImmutableByteArray.
     *
     * @return a newly created ImmutableByteArray.
     */
    abstract protected ImmutableByteArray createImmutableByteArray();

    /**
     * Parse first so fields not being changed keep their parsed values, then drop the cache so the
     * next read rebuilds from all fields.
     */
    protected void mutatorCalled() {
        parseArrayIfNecessary();
        messageCache = null;
        valid = true;
    }

    protected final void accessorCalled() {
        parseArrayIfNecessary();
    }

    /**
     * Parses the messageCache if it has not been parsed yet. A parse failure
     * clears the parsed content and marks the message as not valid.
     */
    private final void parseArrayIfNecessary() {
        // A null cache means the fields are already current, so there is nothing to parse.
        if (messageCache == null || parsed)
            return;
        try {
            parseArray(messageCache);
            valid = true;
            parsed = true;
        } catch (InvalidMessageException ex) {
            // A failed parse may leave fields half set, so they are reset and the raw bytes are
            // kept as they were received.
            clearParsedContent();
            valid = false;
        }
    }

    /**
     * Abstract method to parse the specified byte array into the fields.
     * For unparseable messages the method should throw an exception.
     *
     * @param message
     * @throws InvalidMessageException
     */
    abstract protected void parseArray(ImmutableByteArray message) throws InvalidMessageException;

    /**
     * Clear parsed content in the event that parseArray fails.
     */
    abstract protected void clearParsedContent();

    /**
     * Standard <code>equals</code> method. Two <code>AbstractParseable</code> objects are equal if and only
     * if they are the same class and have equal byte representations.
     *
     * @param o The object to compare to.
     * @return <code>true</code> if they are the same class and have equal byte representations; false
     * in all other cases.
     */
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        // Different subclasses never compare equal even if their bytes match.
        if (! this.getClass().equals(o.getClass())) return false;

        AbstractParseable otherResponse = (AbstractParseable) o;

        // Comparing bytes may serialize either object; an invalid parsed message still compares by
        // its raw bytes.
        return (this.getImmutableByteArray()).equals(otherResponse.getImmutableByteArray());
    }

    /**
     * Standard <code>hashCode</code> method; is the hash code of the <code>ImmutableByteArray</code>
     * representation of the message.
     *
     * @return the hashcode of the object's full byte representation.
     */
    public int hashCode() {
        // Consistent with equals because both use the full byte representation.
        return getImmutableByteArray().hashCode();
    }

    public String toString() {
        return getClass().getName() + ":" + getImmutableByteArray().toString();
    }
}
