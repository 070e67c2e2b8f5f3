package sts.logging.pretty;

import sts.common.STSPacking;

/**
 * byte[] prettifier: the bytes as upper-case hexadecimal, two characters a byte.
 */
public class ByteArrayPrettifier implements Prettifier
{
    // Prettifier implementation -------------------------------------------------------------------------------------

    public void prettify(Pretty pretty, StringBuffer buffer, Object object)
    {
        // A null object, or any type other than byte[], throws.
        byte[] bytes = (byte[]) object;
        buffer.append(STSPacking.fromPackedByte(bytes, 0, bytes.length));
    }
}
