/*
 * Declares two calls keyed by int: mark takes a key, and getMark returns a long for a key.
 */
package sts.applicationlogic;

public interface Stopwatch
{
    void mark(final int p0);
    
    long getMark(final int p0);
}
