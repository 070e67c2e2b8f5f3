package sts.common;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * EMV data object lists (PDOL, CDOL1, CDOL2, DDOL, TDOL): a DOL is a list of tag and length
 * pairs; the DOL data is the concatenation of each named data object's value, fitted to the
 * length asked for (EMV Book 3, section 5.4).
 */
public class STSDol
{
    private static final String version = "STS DOL 1.00 12/12/2026";

    public static String getVersion()
    {
        return version;
    }

    /**
     * Tells whether a DOL asks for the tag.
     * @throws STSDolException if the DOL cannot be parsed
     */
    public static boolean isTaginDOL(String tag, byte[] dol) throws STSDolException
    {
        // A one-element array serves as a cursor that nextTag and nextLength both move forward.
        int[] position = {0};
        while (position[0] < dol.length)
        {
            // The tag must be in the same hexadecimal form that nextTag builds, or it never
            // matches.
            if (nextTag(dol, position).equals(tag))
                return true;
            nextLength(dol, position);
        }
        return false;
    }

    /**
     * Builds the DOL data. Each object is taken from the terminal data, else the ICC data, else the
     * issuer data; a source may be null. An object that is absent, constructed or marked to be
     * excluded from DOLs is sent as zeros. A shorter value is padded and a longer one cut: numeric
     * (n) values keep their rightmost digits and get leading zeros, compressed numeric (cn) values
     * get trailing 'F's, all others are cut on the right and get trailing zeros.
     * @throws STSDolException if the DOL cannot be parsed
     */
    public static byte[] buildDOL(byte[] dol, Hashtable terminalData, Hashtable iccData, Hashtable issuerData)
        throws STSDolException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] position = {0};
        while (position[0] < dol.length)
        {
            String tag = nextTag(dol, position);
            int length = nextLength(dol, position);
            // Starts as zeros, which is what an absent object sends.
            byte[] field = new byte[length];

            // Terminal data is searched first, so it wins over ICC and issuer data for the same
            // tag.
            STSBerTlv tlv = find(tag, terminalData);
            if (tlv == null)
                tlv = find(tag, iccData);
            if (tlv == null)
                tlv = find(tag, issuerData);

            if (tlv != null)
            {
                byte[] value = tlv.getValue();
                int format = tlv.getFormat();
                if (format == STSBerTlv.FORMAT_NUMERIC)
                {
                    int copy = Math.min(length, value.length);
                    // Right-aligned: a 6-byte value asked for in 4 bytes keeps its last 4 bytes,
                    // and asked for in 8 bytes it gets 2 leading zero bytes.
                    System.arraycopy(value, value.length - copy, field, length - copy, copy);
                }
                else
                {
                    System.arraycopy(value, 0, field, 0, Math.min(length, value.length));
                    if (format == STSBerTlv.FORMAT_COMPRESSED_NUMERIC)
                    {
                        // Runs only when the value is shorter than the field, so a 3-byte value in
                        // a 5-byte field ends FF FF.
                        for (int ix = value.length; ix < length; ix++)
                            field[ix] = (byte) 0xff;
                    }
                }
            }
            data.write(field, 0, length);
        }
        return data.toByteArray();
    }

    private static STSBerTlv find(String tag, Hashtable data)
    {
        if (data == null)
            return null;
        STSBerTlv tlv = (STSBerTlv) data.get(tag);
        // A constructed or excluded object counts as absent in this source, so the next source is
        // tried.
        if (tlv == null || tlv.isConstructed() || tlv.isExcludefromDol())
            return null;
        return tlv;
    }

    /** @return the hexadecimal tag at position, which is moved past it */
    private static String nextTag(byte[] dol, int[] position) throws STSDolException
    {
        int start = position[0];
        // a first byte with its low five bits set is followed by more tag bytes, the last of them with bit 8 clear
        if ((dol[position[0]++] & 0x1f) == 0x1f)
        {
            do
            {
                // Checked before each further tag byte, since the loop reads past the first one.
                if (position[0] >= dol.length)
                    throw new STSDolException("DOL tag truncated at offset " + start);
            }
            while ((dol[position[0]++] & 0x80) != 0);
        }
        return STSPacking.fromPackedByte(dol, start, position[0] - start);
    }

    /** @return the length at position, which is moved past it */
    private static int nextLength(byte[] dol, int[] position) throws STSDolException
    {
        if (position[0] >= dol.length)
            throw new STSDolException("DOL length missing at offset " + position[0]);
        // Short form: a single byte up to 0x80 is the length itself.
        int length = dol[position[0]++] & 0xff;
        if (length > 0x80)
        {
            // long form: the low bits give the number of length bytes that follow
            int count = length & 0x7f;
            if (position[0] + count > dol.length)
                throw new STSDolException("DOL length truncated at offset " + position[0]);
            length = 0;
            // 81 C8 gives 200, and 82 01 00 gives 256.
            while (count-- > 0)
                length = (length << 8) | (dol[position[0]++] & 0xff);
        }
        return length;
    }
}
