/*
 * Renders contactless EMV configuration as sectioned key=value text built from two driver
 * parameter objects. prepareContlEmvData chains the steps, and each step appends to one shared
 * StringBuilder and passes it on, in the fixed order Global section, Amex DRL blocks, one Group
 * section per AID dataset, then the CAPK file list. Tags descriptors pair an output label with a
 * lookup key and use TagType to pick the EMV or contactless TLV map. They also say whether the hex
 * value is printed in decimal, whether the key gets a dataset suffix, and which datasets receive
 * the line. Missing or blank TLV values are left out, while any exception in the chain makes the
 * whole result null.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.objects.EmvAid;
import com.torbetix.wpk.common.objects.KernelTlv;
import com.torbetix.wpk.common.wpkenum.CountryCode;
import com.torbetix.wpk.hal.device.driver.configenum.AidInfo;
import com.torbetix.wpk.hal.device.driver.configenum.EmvTags;
import com.torbetix.wpk.hal.device.driver.configenum.RidInfo;
import com.torbetix.wpk.hal.device.driver.objects.CtlsConfigurationDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.EmvConfigurationDriverParam;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keeps no state beyond the two configuration objects, so each prepareContlEmvData call rebuilds
 * the full text from their current contents.
 */
public class VerifoneContlEmvData {

  /**
   * Chooses the source map for lookups: CTLS reads the contactless parameter's kernel TLVs, and
   * EMV reads the EMV configuration's kernel TLVs.
   */
  private enum TagType {
    EMV, CTLS
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(VerifoneContlEmvData.class);
  /**
   * Source of EMV-typed tag values, of the terminal country code used for the Mastercard static
   * entries, and of the CAP key names listed under [CAPK].
   */
  private final EmvConfigurationDriverParam emvConfiguration;
  /**
   * Source of CTLS-typed tag values, of the Amex DRL entries and of the AID list that defines the
   * groups.
   */
  private final CtlsConfigurationDriverParam ctlsConfigurationDriverParam;

  /**
   * Constructor.
   *
   * @param emvConfiguration base configuration
   * @param ctlsConfigurationDriverParam TLV configuration
   */
  public VerifoneContlEmvData(EmvConfigurationDriverParam emvConfiguration,
      CtlsConfigurationDriverParam ctlsConfigurationDriverParam) {
    // Both references are stored as given and read on every prepareContlEmvData call, so later
    // changes to these objects show up in the next rendering.
    this.emvConfiguration = emvConfiguration;
    this.ctlsConfigurationDriverParam = ctlsConfigurationDriverParam;
  }

  /**
   * Returns the value as hex text from Hex.toString, or null when the key is absent or the text is
   * blank, so callers skip a line by testing for null.
   */
  private String getTagValue(Map<String, KernelTlv> tlvMap, String tag) {
    String value = null;
    KernelTlv tlv = tlvMap.get(tag);
    if (tlv != null) {
      byte[] valueByte = tlv.getValue();
      if (isValueCorrect(Hex.toString(valueByte))) {
        return Hex.toString(valueByte);
      }
    }
    return value;
  }

  private boolean isValueCorrect(String tagValue) {
    // True only for non-null text with at least one non-whitespace character; for example "  "
    // gives false.
    return Optional.ofNullable(tagValue).map(String::trim).filter(string -> !string.isEmpty()).isPresent();
  }

  /**
   * Tags for the [Global] section, looked up under their plain key with no dataset suffix; the two
   * limits are printed in decimal. None of them has a dataset list, so they are usable only in
   * prepareGlobalTags.
   */
  private List<VerifoneContlEmvData.Tags> prepareGlobalTagsList() {
    List<VerifoneContlEmvData.Tags> tags = new ArrayList<>();
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_TRANSACTION_TYPE.tagName(),
        EmvTags.TAG_TRANSACTION_TYPE.tagValue(), TagType.EMV));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_TERMINAL_COUNTRY_CODE.tagName(),
        EmvTags.TAG_TERMINAL_COUNTRY_CODE.tagValue(), TagType.EMV));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_TRANSACTION_CURRENCY_CODE.tagName(),
        EmvTags.TAG_TRANSACTION_CURRENCY_CODE.tagValue(), TagType.EMV));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_TERMINAL_TYPE.tagName(), EmvTags.TAG_TERMINAL_TYPE.tagValue(),
        TagType.EMV));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_TERMINAL_CAPABILITIES.tagName(),
        EmvTags.TAG_TERMINAL_CAPABILITIES.tagValue(), TagType.CTLS));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_ADDITIONAL_TERMINAL_CAPABILITIES.tagName(),
        EmvTags.TAG_ADDITIONAL_TERMINAL_CAPABILITIES.tagValue(), TagType.CTLS));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_CVM_REQ_LIMIT.tagName(),
        EmvTags.TAG_CVM_REQ_LIMIT.tagValue(), TagType.CTLS, true, false));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_FLOOR_LIMIT.tagName(), EmvTags.TAG_FLOOR_LIMIT.tagValue(),
        TagType.CTLS, true, false));
    return tags;
  }

  /**
   * Tags for each [Group] header, filtered by the group's dataset. The transaction, CVM and floor
   * limits are read under '<key>.<dataset>' and printed in decimal, while the qualifier and the
   * capabilities are read under the plain key.
   */
  private List<VerifoneContlEmvData.Tags> prepareGroupTagsList() {
    List<VerifoneContlEmvData.Tags> tags = new ArrayList<>();
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_TERMINAL_TRANSACTION_QUALIFIER.tagName(),
        EmvTags.TAG_TERMINAL_TRANSACTION_QUALIFIER.tagValue(), TagType.CTLS, false, false,
        Arrays.asList(RidInfo.RID_VISA.ridExtension(),
                      RidInfo.RID_DINNERS.ridExtension(),
                      RidInfo.RID_CBV.ridExtension())));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_CONTACTLESS_TRANSACTION_LIMIT.tagName(),
        EmvTags.TAG_CONTACTLESS_TRANSACTION_LIMIT.tagValue(), TagType.CTLS, true, true,
        Arrays.asList(RidInfo.RID_VISA.ridExtension(),
                      RidInfo.RID_AMEX.ridExtension(),
                      RidInfo.RID_DINNERS.ridExtension(),
                      RidInfo.RID_CB.ridExtension(),
                      RidInfo.RID_CBV.ridExtension())));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_CVM_REQ_LIMIT.tagName(), EmvTags.TAG_CVM_REQ_LIMIT.tagValue(),
        TagType.CTLS, true, true,
        Arrays.asList(RidInfo.RID_VISA.ridExtension(),
                      RidInfo.RID_MASTERCARD.ridExtension(),
                      RidInfo.RID_AMEX.ridExtension(),
                      RidInfo.RID_DINNERS.ridExtension(),
                      RidInfo.RID_CB.ridExtension(),
                      RidInfo.RID_CBV.ridExtension(),
                      RidInfo.RID_CBM.ridExtension())));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_FLOOR_LIMIT.tagName(),
        EmvTags.TAG_FLOOR_LIMIT.tagValue(),
         TagType.CTLS, true, true,
         Arrays.asList(RidInfo.RID_VISA.ridExtension(),
                       RidInfo.RID_MASTERCARD.ridExtension(),
                       RidInfo.RID_AMEX.ridExtension(),
                       RidInfo.RID_DINNERS.ridExtension(),
                       RidInfo.RID_CB.ridExtension(),
                       RidInfo.RID_CBV.ridExtension(),
                       RidInfo.RID_CBM.ridExtension())));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_TERMINAL_CAPABILITIES.tagName(),
        EmvTags.TAG_TERMINAL_CAPABILITIES.tagValue(), TagType.CTLS, false, false,
        Arrays.asList(RidInfo.RID_AMEX.ridExtension(), RidInfo.RID_CB.ridExtension())));
    return tags;
  }

  /**
   * Per-AID tags written after each AID's own entries. The action codes and the device limits are
   * read under '<key>.<dataset>', while the risk management tag uses '<key>.<aid>' with no dataset
   * suffix.
   */
  private List<VerifoneContlEmvData.Tags> prepareAidTagsList(String aid) {
    List<VerifoneContlEmvData.Tags> tags = new ArrayList<>();

    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_TERMINAL_ACTION_CODE_DENIAL.tagName(),
        EmvTags.TAG_TERMINAL_ACTION_CODE_DENIAL.tagValue(), TagType.CTLS, false, true,
        Arrays.asList(RidInfo.RID_MASTERCARD.ridExtension(),
                      RidInfo.RID_UK_MAESTRO.ridExtension(),
                      RidInfo.RID_AMEX.ridExtension(),
                      RidInfo.RID_CB.ridExtension(),
                      RidInfo.RID_CBM.ridExtension(),
                      RidInfo.RID_CBV.ridExtension())));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_TERMINAL_ACTION_CODE_ONLINE.tagName(),
        EmvTags.TAG_TERMINAL_ACTION_CODE_ONLINE.tagValue(), TagType.CTLS, false, true,
        Arrays.asList(RidInfo.RID_MASTERCARD.ridExtension(),
                      RidInfo.RID_UK_MAESTRO.ridExtension(),
                      RidInfo.RID_AMEX.ridExtension(),
                      RidInfo.RID_CB.ridExtension(),
                      RidInfo.RID_CBM.ridExtension(),
                      RidInfo.RID_CBV.ridExtension())));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_TERMINAL_ACTION_CODE_DEFAULT.tagName(),
        EmvTags.TAG_TERMINAL_ACTION_CODE_DEFAULT.tagValue(), TagType.CTLS, false, true,
        Arrays.asList(RidInfo.RID_MASTERCARD.ridExtension(),
                      RidInfo.RID_UK_MAESTRO.ridExtension(),
                      RidInfo.RID_AMEX.ridExtension(),
                      RidInfo.RID_CB.ridExtension(),
                      RidInfo.RID_CBM.ridExtension(),
                      RidInfo.RID_CBV.ridExtension())));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_MERCHANT_CATAGORY_CODE.tagName(),
        EmvTags.TAG_MERCHANT_CATAGORY_CODE.tagValue(), TagType.EMV, false, false,
        Collections.singletonList(RidInfo.RID_MASTERCARD.ridExtension())));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_TERMINAL_CATEGORY_CODE.tagName(),
        EmvTags.TAG_TERMINAL_CATEGORY_CODE.tagValue(), TagType.EMV, false, false,
        Collections.singletonList(RidInfo.RID_MASTERCARD.ridExtension())));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_TRANSACTION_CURRENCY_EXPONENT.tagName(),
        EmvTags.TAG_TRANSACTION_CURRENCY_EXPONENT.tagValue(), TagType.EMV, false, false,
        Collections.singletonList(RidInfo.RID_MASTERCARD.ridExtension())));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_CONTACTLESS_NO_ON_DEVICE_LIMIT.tagName(),
        EmvTags.TAG_CONTACTLESS_NO_ON_DEVICE_LIMIT.tagValue(), TagType.CTLS, true, true,
        Arrays.asList(RidInfo.RID_MASTERCARD.ridExtension(),
                      RidInfo.RID_CBM.ridExtension())));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_CONTACTLESS_ON_DEVICE_LIMIT.tagName(),
        EmvTags.TAG_CONTACTLESS_ON_DEVICE_LIMIT.tagValue(), TagType.CTLS, true, true,
        Arrays.asList(RidInfo.RID_MASTERCARD.ridExtension(),
                      RidInfo.RID_CB.ridExtension(),
                      RidInfo.RID_CBM.ridExtension(),
                      RidInfo.RID_CBV.ridExtension())));
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_EXPRESSPAY_CAPABILITY.tagName(),
        EmvTags.TAG_EXPRESSPAY_CAPABILITY.tagValue(), TagType.CTLS, false, false,
        Collections.singletonList(RidInfo.RID_AMEX.ridExtension())));
    // The AID becomes part of the lookup key here: for key K and AID A1234 the lookup is
    // 'K.A1234', because extensionRequired is false and no dataset is added.
    tags.add(new VerifoneContlEmvData.Tags(EmvTags.TAG_TERMINAL_RISK_MANAGEMENT_DATA.tagName(),
        new StringBuilder(String.valueOf(EmvTags.TAG_TERMINAL_RISK_MANAGEMENT_DATA.tagValue())).append(".").append(aid).toString(),
        TagType.CTLS, false, false, Arrays.asList(RidInfo.RID_AMEX.ridExtension(), RidInfo.RID_MASTERCARD.ridExtension(),
        RidInfo.RID_VISA.ridExtension(),RidInfo.RID_CB.ridExtension(), RidInfo.RID_CBM.ridExtension(),RidInfo.RID_CBV.ridExtension())));
    return tags;
  }

  /**
   * Fixed Mastercard-kernel entries keyed by raw tag values, which are printed directly as labels
   * in the insertion order the LinkedHashMap keeps.
   */
  private Map<String, String> prepareMastercardMaestroStaticTagsMap(String aid,
      String terminalCountryCode) {
    Map<String, String> tags = new LinkedHashMap<>();
    // The first block applies only when the AID is none of AID_CB, AID_CB1, AID_CB2, AID_CBM and
    // AID_CBV; for those, only the country- and kernel-dependent entries below are produced.
    if (!AidInfo.AID_CB.getAid().equals(aid)) {
      if (!AidInfo.AID_CB1.getAid().equals(aid)) {
        if (!AidInfo.AID_CB2.getAid().equals(aid)) {
          if (!AidInfo.AID_CBM.getAid().equals(aid)) {
            if (!AidInfo.AID_CBV.getAid().equals(aid)) {
              tags.put(EmvTags.TAG_TRANSACTION_CERTIFICATE_DATA_OBJECT_LIST.tagValue(), "9F0802");
              tags.put(EmvTags.TAG_TERMINAL_PRIORITY.tagValue(), "00");
              tags.put(EmvTags.TAG_DEFAULT_DYNAMIC_DATA_AUTHENTICATION_DATA_OBJECT_LIST.tagValue(),
                  "9F37049F47018F019F3201");
              tags.put(EmvTags.TAG_ISSUER_ID.tagValue(), "01");
              if (AidInfo.AID_MAESTRO.getAid().equals(aid)) {
                tags.put(EmvTags.TAG_TRANSACTION_SUPPORTED_SCHEME.tagValue(), "50");
              } else {
                tags.put(EmvTags.TAG_TRANSACTION_SUPPORTED_SCHEME.tagValue(), "D0");
              }
              tags.put(EmvTags.TAG_MAGSTRIPE_APP_VERSION.tagValue(), "0001");
              tags.put(EmvTags.TAG_APPLICATION_VERSION_NUMBER_TERMINAL.tagValue(), "0002");
            }
          }
        }
      }
    }
    // Germany and the Netherlands get the same values here. Any other code, including null when
    // the EMV map lacks the country tag, falls to the default branch.
    if (!(CountryCode.GERMANY.getNumericCode().equals(terminalCountryCode))) {
      if (CountryCode.NETHERLANDS.getNumericCode().equals(terminalCountryCode)) {
        tags.put(EmvTags.TAG_CVM_MSTRIPE.tagValue(), "20");
      } else {
        tags.put(EmvTags.TAG_CVM_MSTRIPE.tagValue(), "10");
      }
    } else {
      tags.put(EmvTags.TAG_CVM_MSTRIPE.tagValue(), "20");
    }
    tags.put(EmvTags.TAG_NO_CVM_MSTRIPE.tagValue(), "00");
    tags.put(EmvTags.TAG_NO_CVM_MCHIP.tagValue(), "08");
    if (!(CountryCode.GERMANY.getNumericCode().equals(terminalCountryCode))) {
      if (CountryCode.NETHERLANDS.getNumericCode().equals(terminalCountryCode)) {
        tags.put(EmvTags.TAG_MCHIP_CVM_CAPABILITY.tagValue(), "60");
      } else {
        tags.put(EmvTags.TAG_MCHIP_CVM_CAPABILITY.tagValue(), "20");
      }
    } else {
      tags.put(EmvTags.TAG_MCHIP_CVM_CAPABILITY.tagValue(), "60");
    }
    // Maestro gets a different kernel configuration from the other AIDs that reach this method,
    // which are Mastercard and CBM.
    if (AidInfo.AID_MAESTRO.getAid().equals(aid)) {
      tags.put(EmvTags.TAG_KERNEL_CONFIGURATION.tagValue(), "A0");
    } else {
      tags.put(EmvTags.TAG_KERNEL_CONFIGURATION.tagValue(), "20");
    }

    tags.put(EmvTags.TAG_CARD_DATA_INPUT_CAPABILITY.tagValue(), "60");
    tags.put(EmvTags.TAG_SECURITY_CAPABILITY.tagValue(), "08");
    return tags;
  }

  /**
   * Describes one output line. tagName is the printed label and tagValue is the TLV map key, while
   * type picks the map. decimal converts the value with Hex.hexToDecimal, extensionRequired
   * appends '.<dataset>' to the key, and tagExtension lists the datasets that receive the line.
   */
  static class Tags {

    private final String tagName;
    private final String tagValue;
    private final VerifoneContlEmvData.TagType type;
    private boolean decimal;
    private boolean extensionRequired;
    private List<String> tagExtension;

    public Tags(String tagName, String tagValue, VerifoneContlEmvData.TagType type, boolean decimal,
        boolean extensionRequired, List<String> tagExtension) {
      this.tagName = tagName;
      this.tagValue = tagValue;
      this.type = type;
      this.decimal = decimal;
      this.extensionRequired = extensionRequired;
      this.tagExtension = tagExtension;
    }

    /**
     * Leaves tagExtension null, so tags built this way only suit prepareGlobalTags.
     */
    public Tags(String tagName, String tagValue, VerifoneContlEmvData.TagType type, boolean decimal,
        boolean extensionRequired) {
      this.tagName = tagName;
      this.tagValue = tagValue;
      this.type = type;
      this.decimal = decimal;
      this.extensionRequired = extensionRequired;
    }

    /**
     * Leaves decimal and extensionRequired false and tagExtension null.
     */
    Tags(String tagName, String tagValue, VerifoneContlEmvData.TagType type) {
      this.tagName = tagName;
      this.tagValue = tagValue;
      this.type = type;
    }

    String getTagName() {
      return tagName;
    }

    String getTagValue() {
      return tagValue;
    }

    VerifoneContlEmvData.TagType getType() {
      return type;
    }

    public boolean isExtensionRequired() {
      return extensionRequired;
    }

    public boolean isDecimal() {
      return decimal;
    }

    public List<String> getTagExtension() {
      return tagExtension;
    }
  }

  /**
   * Sections are appended in the order the nested calls run, innermost first: Global, DRL, Groups,
   * CAPK. Any exception, such as a too-short DRL value or CAP key name, is logged and turned into
   * a null return instead of partial text.
   */
  public String prepareContlEmvData() {

    try {

      StringBuilder stringBuilder = new StringBuilder();

      return prepareCapkFileName(
          prepareGroups(prepareDrlList(prepareGlobalTags(prepareGlobalTagsList(), stringBuilder)))).toString();
    } catch (Exception ex) {
      LOGGER.error("ERROR_MSG", ex, () -> "prepare ContlEmv data failed");

      return null;
    }

  }

  /**
   * Appends one block per Amex DRL index present in the contactless TLV map, after the Global
   * section and without a header of its own. Map keys are built from tag names, while the printed
   * labels use tag values.
   */
  private StringBuilder prepareDrlList(StringBuilder stringBuilder) {
    List<EmvTags> amexDrlTags = prepareAmexDrlTags();
    Map<String, KernelTlv> tlvMap = ctlsConfigurationDriverParam.getKernelTlv();

    amexDrlTags.stream().map(index -> {
      String drlIndexTag = prepareTag(EmvTags.AMEX_DRL_TAG.tagName(), (index).tagValue(), EmvTags.AMEX_DRL_INDEX.tagName());
      // The index key only marks presence. Its stored value is not read, and the printed index is
      // the enum's own tag value.
      if (tlvMap != null && tlvMap.containsKey(drlIndexTag)) {
        String drlCvmReqLimitTlv = getTagValue(tlvMap, prepareTag(EmvTags.AMEX_DRL_TAG.tagName(), (index).tagValue(),
            EmvTags.AMEX_DRL_CVM_REQ_LIMIT.tagName()));
        String drlTranLimitTlv = getTagValue(tlvMap, prepareTag(EmvTags.AMEX_DRL_TAG.tagName(), (index).tagValue(),
            EmvTags.AMEX_DRL_TRAN_LIMIT.tagName()));
        String drlFloorLimitTlv = getTagValue(tlvMap, prepareTag(EmvTags.AMEX_DRL_TAG.tagName(), (index).tagValue(),
            EmvTags.AMEX_DRL_FLOOR_LIMIT.tagName()));

        // A DRL is dropped entirely if any of its three limits is missing or blank, instead of
        // being written in part.
        if (drlCvmReqLimitTlv == null || drlTranLimitTlv == null || drlFloorLimitTlv == null) {
          return null;
        }
        StringBuilder tempDrlData = new StringBuilder();
        tempDrlData.append(prepareTag(EmvTags.AMEX_DRL_TAG.tagValue(), index.tagValue(), EmvTags.AMEX_DRL_INDEX.tagValue()));
        tempDrlData.append(" = ");
        tempDrlData.append(index.tagValue());
        tempDrlData.append(System.lineSeparator());
        tempDrlData.append(
            prepareTag(EmvTags.AMEX_DRL_TAG.tagValue(), index.tagValue(), EmvTags.AMEX_DRL_FLOOR_LIMIT.tagValue()));
        tempDrlData.append(" = ");
        // Only the first four hex characters are printed, split into two bytes, so 'ABCD…' becomes
        // 'AB CD'. A value shorter than four characters throws and ends the whole build with null.
        tempDrlData.append(drlFloorLimitTlv, 0, 2);
        tempDrlData.append(" ");
        tempDrlData.append(drlFloorLimitTlv, 2, 4);
        tempDrlData.append(System.lineSeparator());

        tempDrlData.append(
            prepareTag(EmvTags.AMEX_DRL_TAG.tagValue(), index.tagValue(), EmvTags.AMEX_DRL_CVM_REQ_LIMIT.tagValue()));
        tempDrlData.append(" = ");
        tempDrlData.append(drlCvmReqLimitTlv, 0, 2);
        tempDrlData.append(" ");
        tempDrlData.append(drlCvmReqLimitTlv, 2, 4);
        tempDrlData.append(System.lineSeparator());

        tempDrlData.append(
            prepareTag(EmvTags.AMEX_DRL_TAG.tagValue(), index.tagValue(), EmvTags.AMEX_DRL_TRAN_LIMIT.tagValue()));
        tempDrlData.append(" = ");
        tempDrlData.append(drlTranLimitTlv, 0, 2);
        tempDrlData.append(" ");
        tempDrlData.append(drlTranLimitTlv, 2, 4);

        tempDrlData.append(System.lineSeparator());
        // The extra separator leaves a blank line between consecutive DRL blocks.
        tempDrlData.append(System.lineSeparator());
        return tempDrlData.toString();
      }
      return null;
    }).filter(Objects::nonNull).forEach(drlData -> stringBuilder.append(drlData));
    return stringBuilder;
  }

  /**
   * Joins the parts with dots: ('a','b','c') gives 'a.b.c', a single part comes back unchanged,
   * and no parts give an empty string.
   */
  private String prepareTag(String... tags) {

    Optional<String> optionalString = Arrays.stream(tags).reduce((result, tag) -> {
      StringBuilder stringBuilder = new StringBuilder(String.valueOf(result));
      stringBuilder.append(".").append(tag);
      return stringBuilder.toString();
    });
    return optionalString.orElse("");
  }

  /**
   * Fixed order of the DRL indexes, which is also the order of the printed blocks.
   */
  private List<EmvTags> prepareAmexDrlTags() {
    List<EmvTags> drlIndex = new ArrayList<>();
    drlIndex.add(EmvTags.AMEX_DRL_0_INDEX);
    drlIndex.add(EmvTags.AMEX_DRL_6_INDEX);
    drlIndex.add(EmvTags.AMEX_DRL_11_INDEX);

    return drlIndex;
  }

  /**
   * Writes '[Global]', then 'name=value' for every global tag found, converting to decimal when
   * flagged. Missing tags are skipped, and a blank line closes the section.
   */
  private StringBuilder prepareGlobalTags(List<Tags> tags, StringBuilder stringBuilder) {
    stringBuilder.append("[Global]").append(System.lineSeparator());
    tags.forEach(tag -> {
          String value = getTagValue(
              VerifoneContlEmvData.TagType.CTLS.equals(tag.getType()) ? this.ctlsConfigurationDriverParam.getKernelTlv() :
                  this.emvConfiguration.getKernelTlv(), tag.getTagValue());
          if (value != null) {
            stringBuilder.append(tag.getTagName()).append("=")
                .append(tag.isDecimal() ? Hex.hexToDecimal(value) : value)
                .append(System.lineSeparator());
          }
        }
    );
    stringBuilder.append(System.lineSeparator());
    return stringBuilder;
  }

  private StringBuilder prepareGroups(StringBuilder stringBuilder) {
    // Groups the AIDs by dataset in descending dataset order, which the LinkedHashMap keeps.
    // Within a group, AIDs follow the encounter order of the parameter's map values.
    Map<String, List<EmvAid>> stringEmvAidMap = ctlsConfigurationDriverParam.getEmvAid().values().stream().sorted(
        Comparator.<EmvAid, String>comparing(EmvAid::getDataset).reversed()).collect(
        Collectors.groupingBy(EmvAid::getDataset, LinkedHashMap::new, Collectors.toList()));

    stringEmvAidMap.forEach((aidDataset, emvAids) -> {
      stringBuilder.append("#--------------------------------------------------").append(System.lineSeparator());
      stringBuilder.append("[Group]").append(System.lineSeparator());
      // The rename changes the EmvAid held by the contactless parameter itself, so the 'AMEX'
      // spelling persists for later calls. Only the first AID's issuer name labels the group.
      if (emvAids.get(0).getAidIsserName().equals("Amex")) {
        emvAids.get(0).setAidIsserName("AMEX");
      }
      stringBuilder.append("Name =").append(emvAids.get(0).getAidIsserName()).append(System.lineSeparator());
      prepareGroupTags(prepareGroupTagsList(), aidDataset, stringBuilder);
      // Amex groups get an extra empty '97 =' line after their group tags.
      if (RidInfo.RID_AMEX.ridExtension().equals(aidDataset)) {
        stringBuilder.append("97 =").append(System.lineSeparator());
      }

      emvAids.forEach(emvAid -> {
        stringBuilder.append(System.lineSeparator());
        prepareKernelId(emvAid.getAidName(), stringBuilder);
        stringBuilder.append("PartialAllowed=").append("1").append(System.lineSeparator());
        stringBuilder.append("MaxAIDLen=").append("10").append(System.lineSeparator());
        // Only Mastercard, Maestro and CBM AIDs get the static kernel entries, placed before the
        // per-AID tags.
        if (AidInfo.AID_MASTERCARD.getAid().equals(emvAid.getAidName()) || AidInfo.AID_MAESTRO.getAid()
            .equals(emvAid.getAidName())|| AidInfo.AID_CBM.getAid()
            .equals(emvAid.getAidName())) {
          prepareMastercardMaestroStaticTagsMap(emvAid.getAidName(),
              getTagValue(emvConfiguration.getKernelTlv(), EmvTags.TAG_TERMINAL_COUNTRY_CODE.tagValue()))
              .forEach(
                  (tag, value) -> stringBuilder.append(tag)
                      .append("=")
                      .append(value)
                      .append(System.lineSeparator()));
        }
        prepareGroupTags(prepareAidTagsList(emvAid.getAidName()), aidDataset, stringBuilder);
      });
      stringBuilder.append(System.lineSeparator());
    });
    stringBuilder.append(System.lineSeparator());
    return stringBuilder;
  }

  /**
   * Lists one 'File=' line per CAP key name whose first ten characters match one of five RIDs; a
   * name 'RRRRRRRRRRII' gives 'File=RRRRRRRRRR.II'. Blank names are skipped. A non-blank name
   * shorter than ten characters, or a matching one shorter than twelve, throws and makes the whole
   * result null. Line order follows the key set's iteration.
   */
  private StringBuilder prepareCapkFileName(StringBuilder stringBuilder) {
    stringBuilder.append("[CAPK]").append(System.lineSeparator());
    stringBuilder.append(this.emvConfiguration.getCapKey().keySet().stream().filter(s -> s != null && !s.trim().equals("") )
        .filter(s -> Stream.of(
            RidInfo.RID_AMEX, RidInfo.RID_VISA, RidInfo.RID_MASTERCARD, RidInfo.RID_DINNERS, RidInfo.RID_CB
            ).anyMatch(ridInfo -> ridInfo.ridValue().equals(s.substring(0,10))))
        .map(s -> new StringBuilder("File=").append(s.substring(0,10)).append(".")
            .append(s.substring(10,12))
            .append(System.lineSeparator()).toString())

        .collect(Collectors.joining()));
    return stringBuilder;
  }

  /**
   * Looks each tag up under its key, plus '.<dataset>' when extensionRequired is set, so key K for
   * dataset D reads 'K.D'. A line is written only if the value is found and the dataset is in the
   * tag's list. Tags passed here need a non-null extension list, since a found value with a null
   * list throws.
   */
  private StringBuilder prepareGroupTags(List<Tags> tags, String aidDataset, StringBuilder stringBuilder) {
    tags.forEach(tag -> {
          String value = getTagValue(
              VerifoneContlEmvData.TagType.CTLS.equals(tag.getType()) ? this.ctlsConfigurationDriverParam.getKernelTlv() :
                  this.emvConfiguration.getKernelTlv(),
              new StringBuilder(String.valueOf(tag.getTagValue()))
                  .append(tag.isExtensionRequired() ? new StringBuilder(".").append(aidDataset).toString() : "").toString());
          if(value != null && tag.getTagExtension().contains(aidDataset)) {
            stringBuilder.append(tag.getTagName())
                .append("=")
                .append(tag.isDecimal() ? Hex.hexToDecimal(value) : value)
                .append(System.lineSeparator());
          }
        }
    );
    return stringBuilder;
  }

  /**
   * Splits the AID name at its first 'A': '02A1234' gives 'AID=A1234' and 'KernelId=02'. A name
   * without 'A' is printed whole with no KernelId line, and a null or empty name prints neither
   * line.
   */
  private StringBuilder prepareKernelId(String aidName, StringBuilder stringBuilder) {
    if( aidName !=null && !"".equals(aidName)) {
      String applicationIden = aidName;
      int index = applicationIden.indexOf('A');
      if(index != -1) {
        stringBuilder.append("AID=").append(applicationIden.substring(index)).append(System.lineSeparator());
      }else{
        stringBuilder.append("AID=").append(aidName).append(System.lineSeparator());
      }
      // the kernel id is the prefix before the AID, if any
      String kernelId = index != -1 ? applicationIden.substring(0, index) : "";
      if(kernelId != null && !"".equals(kernelId)) {
        stringBuilder.append("KernelId=").append(kernelId).append(System.lineSeparator());
      }
    }
    return stringBuilder;
  }
}
