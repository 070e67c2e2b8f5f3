package sts.common;

/**
 * EMV command headers and default values used by the application selection and application logic.
 * Command headers carry CLA INS P1 P2, and where the command is sent as it stands, Lc, data and Le.
 */
public interface STSEMVConstants
{
    /** SELECT by DF name, first occurrence: Lc and the DF name are filled in at offset 4, Le last. */
    byte[] SELECT = {(byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    /** READ RECORD: P1 (record number) and P2 (SFI) are filled in, Le 00. */
    byte[] READ_RECORD = {(byte) 0x00, (byte) 0xB2, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    /** GET DATA: P1 P2 take the tag, Le 00. */
    byte[] GET_DATA = {(byte) 0x80, (byte) 0xCA, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    /** GET PROCESSING OPTIONS with an empty PDOL (command template 83 00), Le 00. */
    byte[] GET_PROCESSING_OPTIONS = {(byte) 0x80, (byte) 0xA8, (byte) 0x00, (byte) 0x00, (byte) 0x02,
            (byte) 0x83, (byte) 0x00, (byte) 0x00};

    /** GENERATE AC headers: P1 gives the cryptogram type, bit 0x10 asks for a CDA signature. */
    byte[] GET_AAC = {(byte) 0x80, (byte) 0xAE, (byte) 0x00, (byte) 0x00};
    /**
     * P1 00 asks for an AAC, 40 for a TC and 80 for an ARQC. These arrays are shared by every
     * user, so a header that gets filled in must be copied first.
     */
    byte[] GET_TC = {(byte) 0x80, (byte) 0xAE, (byte) 0x40, (byte) 0x00};
    byte[] GET_ARQC = {(byte) 0x80, (byte) 0xAE, (byte) 0x80, (byte) 0x00};
    /**
     * The CDA forms add bit 0x10 to P1, so 40 becomes 50 and 80 becomes 90.
     */
    byte[] GET_TC_CDA = {(byte) 0x80, (byte) 0xAE, (byte) 0x50, (byte) 0x00};
    byte[] GET_ARQC_CDA = {(byte) 0x80, (byte) 0xAE, (byte) 0x90, (byte) 0x00};

    /** EXTERNAL AUTHENTICATE header: Lc and the issuer authentication data follow. */
    byte[] EXTERNAL_AUTHENTICATE = {(byte) 0x00, (byte) 0x82, (byte) 0x00, (byte) 0x00};

    /** INTERNAL AUTHENTICATE header: Lc, the DDOL data and Le follow. */
    byte[] INTERNAL_AUTHENTICATE = {(byte) 0x00, (byte) 0x88, (byte) 0x00, (byte) 0x00};

    /** Tag of the TC Hash Value (98), which a CDOL may ask for. */
    byte[] TCHV_NR = {(byte) 0x98};

    /** DF name of the Payment System Environment, "1PAY.SYS.DDF01". */
    byte[] PAYMENTSYSTEMSENVIRONMENT = {'1', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1'};

    /**
     * Operation mode (tag DF0A) when the terminal data has none: no amount or cashback prompts,
     * cashback not added to the amount, referrals declined.
     */
    byte[] OPMD_DEFAULT = {(byte) 0x00, (byte) 0x00, (byte) 0x00};

    /** CVM Results: no CVM performed, because the card does not support cardholder verification. */
    byte[] CVMRES_NOTSUPPORTED = {(byte) 0x3F, (byte) 0x00, (byte) 0x00};

    /** CVM Results: no CVM performed, failed, because the CVM List holds no rules. */
    byte[] CVMRES_CVMLISTCORRUPT = {(byte) 0x3F, (byte) 0x00, (byte) 0x01};
}
