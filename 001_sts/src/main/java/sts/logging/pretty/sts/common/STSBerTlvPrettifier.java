/*
 * Renders an STSBerTlv as tag(name)=value. The tag and name are appended directly, while the value
 * goes back through Pretty so its own prettifier is chosen: a byte[] value uses the registered
 * ByteArrayPrettifier and a null value prints "(null)".
 */
package sts.logging.pretty.sts.common;

import sts.common.STSBerTlv;
import sts.logging.pretty.Prettifier;
import sts.logging.pretty.Pretty;

/**
 * STSBerTlv prettifier.
 *
 */
public class STSBerTlvPrettifier implements Prettifier
{
    // Prettifier implementation -------------------------------------------------------------------------------------

    public void prettify(Pretty pretty, StringBuffer buffer, Object object)
    {
        STSBerTlv tlv = (STSBerTlv) object;
        buffer.append(tlv.getTag());
        buffer.append('(');
        buffer.append(tlv.getName());
        buffer.append(")=");
        pretty.append(buffer, tlv.getValue());
    }
}
