/*
 * Carries an ISO APDU inside the Exchange ISO APDU command without looking at its contents.
 * parseArray stores the received bytes as they are, createImmutableByteArray returns them
 * unchanged, and clearParsedContent resets them to an empty array. No length or value is checked,
 * so parseArray never throws.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUExchangeISOAPDUCommand extends STSAPDUCommand {
    public STSAPDUExchangeISOAPDUCommand() {
    }

    public STSAPDUExchangeISOAPDUCommand(ImmutableByteArray commandByteArray) {
        super(commandByteArray);
    }

    public STSAPDUExchangeISOAPDUCommand(byte[] commandByteArray) {
        super(commandByteArray);
    }

    // ISOAPDU can be any number of bytes of any data.  We store the byte array verbatim.

    private ImmutableByteArray message = ImmutableByteArray.EMPTY_ARRAY;

    protected ImmutableByteArray createImmutableByteArray() {
        return message;
    }

    protected void parseArray(ImmutableByteArray data) throws InvalidMessageException {
        message = data;
    }

    protected void clearParsedContent() {
        message = ImmutableByteArray.EMPTY_ARRAY;
    }

}
