/*
 * Plain package-private holder pairing a boolean result with two ints, word and bit, without
 * behaviour.
 */
package sts.common;

class divShift 
{
    boolean result;
    int word;
    int bit;
}
