package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.objects.CapKey;
import com.torbetix.wpk.hal.device.driver.objects.EmvConfigurationDriverParam;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 *
 * This class is to prepare CAPK files for all RID
 *
 *
 */

public class VerifoneCapk {
    private static final Logger LOGGER = LoggerFactory.getLogger(VerifoneCapk.class);

    EmvConfigurationDriverParam emvConfiguration = null;

    public static final String MASTER_CARD_KEY = "A000000004";
    public static final String VISA_CARD_KEY = "A000000003";
    public static final String AMEX_CARD_KEY = "A000000025";
    public static final String DINERS_CARD_KEY = "A000000152";
    public static final String CB_KEY = "A000000042";

    public VerifoneCapk(EmvConfigurationDriverParam emvConfig) {
        this.emvConfiguration = emvConfig;
    }

    /**
     * This method fetches the rid index
     * @return List of rid index
     */
    public List<String> getRidKeys() {
        List<String> capkKeyList = new ArrayList<>();

        Map<String, CapKey> capkMap = emvConfiguration.getCapKey();

        // A key shorter than 10 characters throws here; the catch below then returns an empty map.
        for (String capKey : capkMap.keySet()) {

            int keyLength = capKey.length();
            // The last two characters are the index and the first ten are the RID, so "A000000003"
            // + "92" becomes the file name "A000000003.92".
            String index = capKey.substring((keyLength - 2), keyLength);
            String key = capKey.substring(0, 10);
          // Keys whose RID is not one of these five constants get no file.
          if(key.equals(MASTER_CARD_KEY)||key.equals(VISA_CARD_KEY)||key.equals(AMEX_CARD_KEY)||key.equals(DINERS_CARD_KEY)||key.equals(CB_KEY)){
            capkKeyList.add(key + "." + index);
          }
        }

        return capkKeyList;
    }

    /***
     * Prepare capk Data for all aids
     * @return filename and data value
     */
    public HashMap<String, String> prepareCapkData() {

        HashMap<String, String> capkFileNameAndData = new HashMap<>();

         try {
        List<String> capkFileList = this.getRidKeys();
         Map<String, CapKey> capkMap = emvConfiguration.getCapKey();

         for (String eachRid : capkFileList) {

            String fileName = eachRid;
            // Taking out the dot gives back the original map key, "A000000003.92" to
            // "A00000000392".
            String rid = eachRid.replace(".", "");
            CapKey capKey = capkMap.get(rid);

            // String.valueOf never returns null, so the null checks below always pass. The length
            // is padded to three digits, so 128 stays "128" and 96 becomes "096".
            String modulusLength = String.valueOf(capKey.getModulusLength());
             if (modulusLength != null && modulusLength.length() < 3) {
                 modulusLength = "0" + modulusLength;
              }

            String exponent = Long.toHexString(Long.parseLong(String.valueOf(capKey.getExponent())));
            String exponentLength = "";
             // The exponent is written as hex bytes and its byte count as two digits, so exponent 3
             // gives "01" "03" and 65537 gives "03" "010001". A length of ten or more gets three digits.
             if (exponent != null && exponent.length() % 2 != 0)
                 exponent = "0" + exponent;
            if (exponent != null) {
                exponentLength = "0" + (exponent.length() / 2);
            }

            // A revoked key has no checksum or modulus; both stay null so the check below leaves
            // its file out.
            String checksum = capKey.getChecksum() == null ? null : Hex.toString(capKey.getChecksum());
            String modulus = capKey.getModulus() == null ? null : Hex.toString(capKey.getModulus());
             Optional<String> optionaleachRid = Optional.ofNullable(rid);
             Optional<String> optionalRid = Optional.ofNullable(rid);
             Optional<String> optionalModulus = Optional.ofNullable(modulus);
             Optional<String> optionalModulusLength = Optional.ofNullable(modulusLength);
             Optional<String> optionalExponent = Optional.ofNullable(exponent);
             Optional<String> optionalExponentLength = Optional.ofNullable(exponentLength);
             Optional<String> optionalChecksum = Optional.ofNullable(checksum);

             if (optionaleachRid.isPresent() && optionalRid.isPresent() && optionalModulus.isPresent()
                     && optionalModulusLength.isPresent() && optionalExponent.isPresent()
                     && optionalExponentLength.isPresent() && optionalChecksum.isPresent()) {

                 // The record is the fields joined with no separators: modulus length, modulus,
                 // exponent length, exponent, checksum. The reader relies on the fixed widths.
                 String eachRidData = optionalModulusLength.get().trim() + optionalModulus.get().trim() + optionalExponentLength.get().trim() + optionalExponent.get().trim()
                         + optionalChecksum.get().trim();
                 capkFileNameAndData.put(fileName, eachRidData);
             }

        }

        return capkFileNameAndData;

        } catch(Exception ex){
            LOGGER.error("ERROR_MSG",ex);
            // An empty map makes the loader report failure instead of loading only part of the keys.
            capkFileNameAndData.clear();
        }

        return capkFileNameAndData;
    }
}
