/*
 * Builds the text of the EMV keys file from the EmvConfigurationDriverParam given to the
 * constructor, which must be set before prepareIccKeysData is called. prepareIccKeysData first
 * writes global lines from kernel TLVs through getRequiredKernelTlvValues, then groups the CAPK
 * map keys by their 10-character RID and writes one [RID] section per RID. Each section holds DOL,
 * country code, category code and action code lines, the AID blocks from getRequiredAidData, and a
 * checksum, modulus and exponent block per key. The static tagMap turns a RID into the suffix used
 * to look up RID-specific kernel TLV keys, and getTagValue is the lookup all three builders share.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.objects.CapKey;
import com.torbetix.wpk.common.objects.EmvAid;
import com.torbetix.wpk.common.objects.KernelTlv;
import com.torbetix.wpk.hal.device.driver.configenum.EmvTags;
import com.torbetix.wpk.hal.device.driver.configenum.RidInfo;
import com.torbetix.wpk.hal.device.driver.objects.EmvConfigurationDriverParam;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This Method prepares "VERIFONE EMV Keys File"
 *
 */

public class VerifoneIccKeys {

    /**
     * static entry for LOGGER
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VerifoneIccKeys.class);

    /**
     * Hash map for tagValue
     */
    private static final HashMap<String, String> tagMap;
    static {
        // Filled once when the class loads and only read afterwards; a RID without an entry here
        // gets no suffix in prepareIccKeysData.
        tagMap = new HashMap<String, String>();
        tagMap.put(RidInfo.RID_VISA.ridValue(), RidInfo.RID_VISA.ridExtension());
        tagMap.put(RidInfo.RID_MASTERCARD.ridValue(), RidInfo.RID_MASTERCARD.ridExtension());
        tagMap.put(RidInfo.RID_INTERAC.ridValue(), RidInfo.RID_INTERAC.ridExtension());
        tagMap.put(RidInfo.RID_AMEX.ridValue(), RidInfo.RID_AMEX.ridExtension());
        tagMap.put(RidInfo.RID_JCB.ridValue(), RidInfo.RID_JCB.ridExtension());
        tagMap.put(RidInfo.RID_LASER.ridValue(), RidInfo.RID_LASER.ridExtension());
        tagMap.put(RidInfo.RID_DINNERS.ridValue(), RidInfo.RID_DINNERS.ridExtension());
    }

    /**
     * object for EmvConfigurationDriverParam
     */
    EmvConfigurationDriverParam emvConfiguration = null;

    /**
     * Parameterized constructor initializing of class fields.
     *
     * @param emvConfig : the emv configuration
     */
    public VerifoneIccKeys(EmvConfigurationDriverParam emvConfig) {
        // prepareIccKeysData and getRequiredAidData read the kernel TLVs, CAPKs and AIDs from this
        // object.
        this.emvConfiguration = emvConfig;
    }

    /**
     * Leaves emvConfiguration null; getTagValue still works, but prepareIccKeysData then fails
     * inside its try block and returns null.
     */
    public VerifoneIccKeys() {

    }

    /**
     * This method is used to return the ICC Keys value from the Terminal Config Map.
     *
     * @param tlvMap the tlvmap.
     * @param tag the tag.
     * @return String the tag value
     */
    public String getTagValue(Map<String, KernelTlv> tlvMap, String tag) {

        String value = null;
        KernelTlv tlv;
        // A missing tag and a tag with a null or empty value both give null, so callers can treat
        // absent and empty the same way.
        tlv = tlvMap.get(tag);
        if (tlv != null) {
            byte[] valueByte = tlv.getValue();
            if (valueByte != null && valueByte.length > 0) {
                 value = Hex.toString(valueByte);
                 return value;
            }else{
                return value;
            }
        } else {
            return value;
        }
    }

    /**
     * Prepares the ICC keys file data.
     *
     * @return StringBuilder the keys file data, or null in case of any error
     */

    public StringBuilder prepareIccKeysData() {
        // Errors anywhere below, such as a CAPK key shorter than 12 characters or a country or
        // currency code shorter than 4, are caught at the end and make the whole result null
        // rather than partial data.
        StringBuilder iccKeyBuffer = new StringBuilder();
        try {
            int counter = 0;
            Map<String, KernelTlv> icckeyMap;
            Map<String, List<String>> ridIndex = new HashMap<String, List<String>>();
            icckeyMap = emvConfiguration.getKernelTlv();
            iccKeyBuffer = getRequiredKernelTlvValues(icckeyMap, iccKeyBuffer);

            // Together with the newline added before the first [RID] header, this separates the
            // global lines from the RID sections; with no global values the buffer starts with
            // this newline.
            iccKeyBuffer.append("\n");
            String rid;
            Set<String> keyId = emvConfiguration.getCapKey().keySet();
            HashSet<String> ridSet = new HashSet<String>();
            // list keeps every CAPK key so each RID section can find its own key indexes, while
            // ridSet drops duplicate RIDs so a RID with several keys still gets one section.
            ArrayList<String> list = new ArrayList<>();
            // Each CAPK key is the 10-character RID followed by the key index; shorter keys throw
            // and the exception is logged, and no file data is returned.
            for (String key : keyId) {
                list.add(key);
                ridSet.add(key.substring(0, 10));
            }
            // HashSet iteration order is not defined, so the order of RID sections in the file can
            // differ from the order of the CAPK map.
            for (Iterator<String> it = ridSet.iterator(); it.hasNext();) {
                rid = it.next();
                // For a RID found in tagMap the suffix becomes "." plus its extension; otherwise
                // it stays empty and the action code lookups below use the bare tag names.
                String tagExt = tagMap.get(rid);
                if (tagExt == null)
                    tagExt = "";
                else {
                    StringBuilder tagExtension = new StringBuilder(".");
                    tagExt = tagExtension.append(tagExt).toString();
                }
                // True only on the first pass, so exactly one extra newline is written, before the
                // first [RID] header.
                if (counter++ == 0) {
                    iccKeyBuffer.append("\n");
                }
                iccKeyBuffer.append(new StringBuilder("[RID]\n").append(rid).append("\n").toString());

                // The TDOL and DDOL lines read the same kernel TLVs in every pass, so each RID
                // section repeats them.
                String tdol = getTagValue(icckeyMap,
                        EmvTags.TAG_TRANSACTION_CERTIFICATE_DATA_OBJECT_LIST.tagValue());
                if (tdol != null && !tdol.equals("")) {
                    iccKeyBuffer.append(new StringBuilder(
                            EmvTags.TAG_TRANSACTION_CERTIFICATE_DATA_OBJECT_LIST.tagName())
                                    .append("=").append(tdol).append("\n").toString());
                }

                String ddol = getTagValue(icckeyMap,
                        EmvTags.TAG_DYNAMIC_DATA_AUTHENTICATION_DATA_OBJECT_LIST.tagValue());
                if (ddol != null && !ddol.equals("")) {
                    iccKeyBuffer.append(new StringBuilder(
                            EmvTags.TAG_DYNAMIC_DATA_AUTHENTICATION_DATA_OBJECT_LIST.tagName())
                                    .append("=").append(ddol).append("\n").toString());
                }

                String terminalCountryCode = getTagValue(icckeyMap,
                        (EmvTags.TAG_TERMINAL_COUNTRY_CODE.tagValue()));
                if (terminalCountryCode != null && !terminalCountryCode.equals("")){
                    // Keeps characters 1 to 3 of the hex string, dropping the first; e.g. "0840"
                    // becomes "840". A value shorter than 4 characters throws, and
                    // prepareIccKeysData returns null.
                    terminalCountryCode=terminalCountryCode.substring(1, 4);
                iccKeyBuffer.append(
                        new StringBuilder(EmvTags.TAG_TERMINAL_COUNTRY_CODE.tagName()).append("=")
                                .append(terminalCountryCode).append("\n").toString());
                }
                String terminalCategoryCode = getTagValue(icckeyMap,
                        (EmvTags.TAG_TERMINAL_CATEGORY_CODE.tagValue()));
                // The category code line is written only in sections whose suffix is exactly ".M",
                // that is where tagMap maps the RID to "M".
                if (terminalCategoryCode != null && !terminalCategoryCode.equals("")
                        && tagExt.equals(".M")) {
                    iccKeyBuffer.append(
                            new StringBuilder(EmvTags.TAG_TERMINAL_CATEGORY_CODE.tagName())
                                    .append("=").append(terminalCategoryCode).append("\n")
                                    .toString());

                }

                // Each action code is looked up under its tag name plus the RID suffix, so
                // different RIDs can carry different action codes.
                String terminalActionCodeDefault = getTagValue(icckeyMap,
                        new StringBuilder(EmvTags.TAG_ISSUER_ACTION_CODE_DEFAULT.tagValue())
                                .append(tagExt).toString());
                String terminalActionCodeDenial = getTagValue(icckeyMap,
                        new StringBuilder(EmvTags.TAG_ISSUER_ACTION_CODE_DENIAL.tagValue())
                                .append(tagExt).toString());
                String terminalActionCodeOnline = getTagValue(icckeyMap,
                        new StringBuilder(EmvTags.TAG_ISSUER_ACTION_CODE_ONLINE.tagValue())
                                .append(tagExt).toString());
                // The three codes are joined as default+denial+online; if any one is missing the
                // result is empty and the line is skipped.
                String terminalActionCode = getTerminalActionCodeValue(terminalActionCodeDefault,
                        terminalActionCodeDenial, terminalActionCodeOnline);
                if (terminalActionCode != null && !terminalActionCode.equals("")) {
                    // No newline is appended here; the leading newline of the AID data below ends
                    // this line.
                    iccKeyBuffer.append(new StringBuilder("9FTAC=").append(terminalActionCode).toString());
                }

                String aidData = getRequiredAidData(icckeyMap, rid);
                // When no AID matches the RID, aidData is empty and this writes just two newlines.
                iccKeyBuffer.append(new StringBuilder("\n").append(aidData).append("\n").toString());

                List<String> pkIndex = new ArrayList<String>();
                // Collects, for keys of this RID, the part of each CAPK key after the 10-character
                // RID; a key made of the RID and "05" adds "05".
                for (int i = 0; i < list.size(); i++) {
                    if (rid.equals(list.get(i).substring(0, 10))) {
                        pkIndex.add(list.get(i).substring(10));
                    }
                }

                ridIndex.put(rid, pkIndex);
                for (int j = 0; j < pkIndex.size(); j++) {
                    String ridIn = new StringBuilder(rid).append(pkIndex.get(j)).toString();
                    // RID plus collected index rebuilds the original map key, so this lookup finds
                    // the key gathered above.
                    CapKey capKey1 = (CapKey) emvConfiguration.getCapKey().get(ridIn);
                    // Only the first two characters after the RID are written as the key index; an
                    // index part shorter than two characters throws here.
                    String keyIndex = ridIn.substring(10, 12);
                    // A key without a checksum is left out of the file entirely, including its
                    // modulus and exponent.
                    if (keyIndex != null && capKey1.getChecksum() != null) {
                        iccKeyBuffer.append(new StringBuilder("#").append(keyIndex).append(" ")
                                .append(Hex.toString(capKey1.getChecksum())).append("\n")
                                .toString());
                        String tempModule = Hex.toString(capKey1.getModulus());
                        StringBuilder str = new StringBuilder();
                        // split the modulus into lines of 32 hex characters
                        int beg = 0, end = 32;
                        int toalLen = tempModule.length();
                        // For a 248-character modulus the loop runs 7 times writing characters
                        // 0-223, toalLen falls to 24, and on the last pass end becomes 224+24=248,
                        // so the tail below writes characters 224-247; for 256 characters it
                        // writes 8 lines, toalLen ends at 0 and no tail is written.
                        for (int i = 1; i <= tempModule.length() / 32; i++) {
                            toalLen = toalLen - 32;
                            str.append(tempModule.substring(beg, end) + "\n");
                            beg = end;
                            if (i == tempModule.length() / 32) {
                                end = end + toalLen;
                            } else {
                                end = end + 32;
                            }
                        }
                        if (toalLen > 0) {
                            str.append(tempModule.substring(beg, end) + "\n");
                        }

                        // Every modulus block carries the same fixed date range line before its
                        // hex lines, followed by a blank line.
                        iccKeyBuffer.append(new StringBuilder("[Modulus]\n19980101-20491231\n")
                                .append(str.toString()).append("\n").toString());

                        // The exponent is written in hex; an odd number of digits gets a leading
                        // zero, e.g. 3 is written as "03".
                        if (Integer.toHexString(capKey1.getExponent()).length() % 2 == 1) {
                            // e.g. 65537 is "10001" in hex, five digits, so the line after
                            // "[Exponent]" is "010001".
                            iccKeyBuffer.append(new StringBuilder("[Exponent]\n0")
                                    .append(Integer.toHexString(capKey1.getExponent()).toUpperCase()).append("\n").append("\n")
                                    .toString());
                        }

                        else {
                            // An even number of digits is written as is, upper-cased; e.g. 255 is
                            // written as "FF".
                            iccKeyBuffer.append(new StringBuilder("[Exponent]\n")
                                    .append(Integer.toHexString(capKey1.getExponent()).toUpperCase()).append("\n").append("\n")
                                    .toString());
                        }
                    }
                }
            }
        } catch (Exception exception) {
            // Any exception above is logged and the caller gets null instead of the partly built
            // buffer.
            LOGGER.error("ERROR_MSG", exception, () -> "Some error in prepareIccKeysData()");
            return null;
        }
        return iccKeyBuffer;
    }
    /**
     * This method is used to return the AIDData
     *
     * @param icckeyMap: icckeyMap the icckeyMap
     * @param rid: rid the rid
     * @return String aidBuffer
     */
    private String getRequiredAidData(Map<String, KernelTlv> icckeyMap, String rid) {
        EmvAid emvAid = null;
        // Errors here are logged and the AID blocks built before the error are still returned, so
        // a failure in this method never makes prepareIccKeysData return null.
        Map<String, EmvAid> aidMap = emvConfiguration.getEmvAid();
        StringBuilder aidBuffer = new StringBuilder();
        String aid;
        try {
            Set<String> aidset = aidMap.keySet();
            for (Iterator<String> aidkey = aidset.iterator(); aidkey.hasNext();) {
                aid = aidkey.next();
                emvAid = aidMap.get(aid);
                // An AID belongs to this RID when its key contains the RID string anywhere, not
                // only at the start.
                if (aid.contains(rid)) {

                    aidBuffer.append(new StringBuilder("\n[AID]\n").append(aid).append("-")
                            .append(emvAid.getAidIsserName()).append("\n").toString());
                    aidBuffer.append("PARTIAL\n");
                    aidBuffer.append("[Active]\n");
                    aidBuffer.append("20031009-20491231\n");

                    // The suffix is taken from the AID's own first 10 characters, and the dot is
                    // written into the lookup keys below rather than added here.
                    String tagExt = tagMap.get(aid.substring(0, 10));

                    String applicationVersionNumber = getTagValue(icckeyMap,
                            new StringBuilder("9F09.").append(tagExt).toString());
                    if (applicationVersionNumber != null && !applicationVersionNumber.equals("")) {
                        aidBuffer.append(new StringBuilder("[9F09]\n")
                                .append(applicationVersionNumber).append("\n").toString());
                    }
                    // 9F1D is read without a suffix, so every AID block gets the same risk
                    // management data.
                    String terminalRiskMngData = getTagValue(icckeyMap, "9F1D");
                    if (terminalRiskMngData != null && !terminalRiskMngData.equals("")) {
                        aidBuffer.append(new StringBuilder("[9F1D]\n").append(terminalRiskMngData)
                                .append("\n").toString());
                    }

                    // The floor limit uses the same RID suffix as 9F09, so it can differ between
                    // RIDs.
                    String floorLimit = getTagValue(icckeyMap,
                            new StringBuilder("9F1B.").append(tagExt).toString());
                    if (floorLimit != null && !floorLimit.equals("")) {
                        aidBuffer.append(new StringBuilder("[Floor]\n").append(floorLimit)
                                .append("\n").toString());
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error("ERROR_MSG", exception, () -> "Some error in getRequiredAidData()");
        }
        return aidBuffer.toString();
    }

    /**
     * Appends one NAME=value line for each kernel TLV that is present and non-empty, in this fixed
     * order, and returns the same buffer it was given.
     */
    private StringBuilder getRequiredKernelTlvValues(Map<String, KernelTlv> icckeyMap,
            StringBuilder iccKeyBuffer) {

        String terminalCapabilities = getTagValue(icckeyMap, "9F33");
        if (terminalCapabilities != null && !terminalCapabilities.equals("")) {
           iccKeyBuffer.append(new StringBuilder("9F33=").append(terminalCapabilities).append("\n").toString());
        }
        String additionalTerminalCapabilites = getTagValue(icckeyMap, "9F40");
        if (additionalTerminalCapabilites != null && !additionalTerminalCapabilites.equals("")) {
            iccKeyBuffer.append(new StringBuilder("9F40=").append(additionalTerminalCapabilites).append("\n").toString());
        }
        String transactionCurrencyCode = getTagValue(icckeyMap, "5F2A");
        if (transactionCurrencyCode != null && !transactionCurrencyCode.equals("")) {
            // Drops the first hex character like the country code, e.g. "0978" becomes "978"; a
            // shorter value throws and prepareIccKeysData returns null.
            transactionCurrencyCode=transactionCurrencyCode.substring(1, 4);
            iccKeyBuffer.append(new StringBuilder("5F2A=").append(transactionCurrencyCode).append("\n").toString());
        }
        String transactionCurrencyExponent = getTagValue(icckeyMap, "5F36");
        if (transactionCurrencyExponent != null && !transactionCurrencyExponent.equals("")) {
            iccKeyBuffer.append(new StringBuilder("5F36=").append(transactionCurrencyExponent).append("\n").toString());
        }
        String maximumTargetBiasedRandomSelection = getTagValue(icckeyMap, "DF03");
        if (maximumTargetBiasedRandomSelection != null && !maximumTargetBiasedRandomSelection.equals("")) {
            iccKeyBuffer.append(new StringBuilder("MTBRS=").append(maximumTargetBiasedRandomSelection).append("\n").toString());
        }
        String targetRandomSelection = getTagValue(icckeyMap, "DF01");
        if (targetRandomSelection != null && !targetRandomSelection.equals("")) {
            iccKeyBuffer.append(new StringBuilder("TPRS=").append(targetRandomSelection).append("\n").toString());
        }
        String thresholdValueforBiasedRandomSelection = getTagValue(icckeyMap, "DF02");
        if (thresholdValueforBiasedRandomSelection != null && !thresholdValueforBiasedRandomSelection.equals("")) {
            iccKeyBuffer.append(new StringBuilder("TVBRS=").append(thresholdValueforBiasedRandomSelection).append("\n").toString());
        }
        String transactionReferenceCurrencyConversion = getTagValue(icckeyMap, "DF03");
        if (transactionReferenceCurrencyConversion != null && !transactionReferenceCurrencyConversion.equals("")) {
            iccKeyBuffer.append(new StringBuilder("TRCC=").append(transactionReferenceCurrencyConversion).append("\n").toString());
        }
        return iccKeyBuffer;
    }

    /**
     * This method is used to return the TerminalActionCodeValue
     *
     * @param terminalActionCodeDefault : the TerminalActionCodeDefault
     * @param terminalActionCodeDenial : the TerminalActionCodeDenial
     * @param terminalActionCodeOnline : the TerminalActionCodeOnline
     * @return String result.toString()
     */
    private String getTerminalActionCodeValue(String terminalActionCodeDefault,
            String terminalActionCodeDenial, String terminalActionCodeOnline) {
        StringBuilder result = new StringBuilder();
        if (terminalActionCodeDefault == null || terminalActionCodeDenial == null
                || terminalActionCodeOnline == null) {
            return "";
        }
        // The join order default, denial, online is what the caller writes after "9FTAC="; three
        // 10-character codes give a 30-character value.
        result.append(terminalActionCodeDefault).append(terminalActionCodeDenial)
                .append(terminalActionCodeOnline);
        return result.toString();
    }
}
