package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.objects.KernelTlv;
import com.torbetix.wpk.hal.device.driver.configenum.EmvTags;
import com.torbetix.wpk.hal.device.driver.objects.EmvConfigurationDriverParam;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This Method prepares "VERIFONE EMV ICC Data Table File"
 *
 */

public class VerifoneIccData {

    /**
     * System property key of the line separator.
     */
    private static final String sLineSeperate = "line.separator";

    /**
     * Object of EmvConfigurationDriverParam
     */
    EmvConfigurationDriverParam emvConfigurationDriverParam = null;

    public VerifoneIccData(EmvConfigurationDriverParam emvConfig) {
        this.emvConfigurationDriverParam = emvConfig;
    }

    /**
     * This method is used to get the tagvalue from KernelTlv.
     *
     * @param tlvMap the tlv data.
     * @param tag    the tag for data.
     * @return String tagValue
     */
    public String getTagValue(Map<String, KernelTlv> tlvMap, String tag) {

        // Returns null when the tag is absent or when its hex fails Hex.isValueCorrect;
        // iterateUsingStreamApi then leaves that tag's line out.
        String value = null;
        KernelTlv tlv;
        tlv = tlvMap.get(tag);
        if (tlv != null) {
            byte[] valueByte = tlv.getValue();
            if (Hex.isValueCorrect(Hex.toString(valueByte))) {
                value = Hex.toString(valueByte);
                return value;
            }else {
                return value;
            }
        } else {
            return value;
        }
    }

    /**
     * This method is used to prepare the iccTag.
     *
     * @return Map
     */

    private Map<String, String> prepareIccTag() {
        Map<String, String> newM = new LinkedHashMap<String, String>();
        newM.put(EmvTags.TAG_MERCHANT_CATAGORY_CODE.tagName(),
                EmvTags.TAG_MERCHANT_CATAGORY_CODE.tagValue());
        newM.put(EmvTags.TAG_TERMINAL_COUNTRY_CODE.tagName(),
                EmvTags.TAG_TERMINAL_COUNTRY_CODE.tagValue());
        newM.put(EmvTags.TAG_TERMINAL_TYPE.tagName(), EmvTags.TAG_TERMINAL_TYPE.tagValue());
        newM.put(EmvTags.TAG_TRANSACTION_CURRENCY_CODE.tagName(),
                EmvTags.TAG_TRANSACTION_CURRENCY_CODE.tagValue());
        newM.put(EmvTags.TAG_TRANSACTION_CURRENCY_EXPONENT.tagName(),
                EmvTags.TAG_TRANSACTION_CURRENCY_EXPONENT.tagValue());
        newM.put(EmvTags.TAG_TRANSACTION_REF_CURRENCY_CODE.tagName(),
                EmvTags.TAG_TRANSACTION_REF_CURRENCY_CODE.tagValue());
        newM.put(EmvTags.TAG_TRANSACTION_CERTIFICATE_DATA_OBJECT_LIST.tagName(),
                EmvTags.TAG_TRANSACTION_CERTIFICATE_DATA_OBJECT_LIST.tagValue());
        newM.put(EmvTags.TAG_MAXIMUM_TARGET_BIASED_RANDOM_SELECTION.tagName(),
                EmvTags.TAG_MAXIMUM_TARGET_BIASED_RANDOM_SELECTION.tagValue());
        newM.put(EmvTags.TAG_TARGET_PERCENT_RANDOM_SELECTION.tagName(),
                EmvTags.TAG_TARGET_PERCENT_RANDOM_SELECTION.tagValue());
        newM.put(EmvTags.TAG_THREESHOLD_VALUE_BIASED_RANDOM_SELECTION.tagName(),
                EmvTags.TAG_THREESHOLD_VALUE_BIASED_RANDOM_SELECTION.tagValue());
        newM.put(EmvTags.TAG_TRANSACTION_REFERENCE_CURRENCY_CONVERSION.tagName(),
                EmvTags.TAG_TRANSACTION_REFERENCE_CURRENCY_CONVERSION.tagValue());
        return newM;
    }

    /**
     * Shared builder: prepareIccData reuses this instance, so a second call appends to the text of
     * the first.
     */
    StringBuilder sb = new StringBuilder();

    /**
     * This method is used to get stream of Map Object.
     *
     * @param map : contains IccTags
     * @return StringBuilder
     */
    public StringBuilder iterateUsingStreamApi(Map<String, String> map) {

        // The acquirer header goes first and the tag lines follow it in the LinkedHashMap's
        // insertion order.
        sb = acquirerIdentifier();

        // Each map value is the kernel TLV key to look up, and each key is the name written before
        // "=". A tag with no value gets no line.
        map.entrySet().forEach(e -> {
            String value = getTagValue(emvConfigurationDriverParam.getKernelTlv(), e.getValue());
            if (value != null) {
                sb.append(e.getKey()).append("=").append(value).append(System.getProperty(sLineSeperate));
            }
        });

        return sb;
    }

    /**
     * This method is used to get the TAG_ACQUIRER_IDENTIFIER.
     *
     * @return StringBuilder
     */

    private StringBuilder acquirerIdentifier() {
        String acquirerIdentifier = getTagValue(emvConfigurationDriverParam.getKernelTlv(),
                EmvTags.TAG_ACQUIRER_IDENTIFIER.tagName());
        // Throws when the acquirer identifier is missing (null) or shorter than two characters;
        // prepareIccData turns that into a null result.
        int length = acquirerIdentifier.length();
        // Keeps the last two hex characters, e.g. "000000123456" gives "56", written as "#56" and
        // "=000056".
        String stracquirerIdentifier = acquirerIdentifier.substring(length - 2, length);
        sb.append("#").append(stracquirerIdentifier).append(System.getProperty(sLineSeperate))
                .append(EmvTags.TAG_ACQUIRER_IDENTIFIER.tagName()).append("=").append("0000")
                .append(stracquirerIdentifier).append(System.getProperty(sLineSeperate));

        return sb;

    }

    /**
     * This method is used to prepare the ICC data.
     *
     * @return StringBuilder the ICC data, or null in case of any error
     */

    public StringBuilder prepareIccData() {
        try {
            sb = iterateUsingStreamApi(prepareIccTag());
        } catch (Exception e) {
            // On any error the shared builder is cleared to null and returned, so a later call to
            // iterateUsingStreamApi fails while appending to it.
            return sb = null;
        }
        return sb;
    }
}
