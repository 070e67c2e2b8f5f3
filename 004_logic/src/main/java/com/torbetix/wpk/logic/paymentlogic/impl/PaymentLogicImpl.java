/*
 * Runs a card payment on a PED (PIN entry device) through a hardware wrapper and maps data between
 * this logic layer's parameter and result objects and the wrapper's own objects with a
 * LogicMapper. initTransaction reads device details and checks the serial number and SRED flag.
 * startTransaction reads a card, takes keyed or card-not-present entry, or uses a card result the
 * caller already has, then may pick a domestic application, run cashback and DCC/VAT steps, and
 * perform the first generate AC. continueTransaction runs the second generate AC and
 * endTransaction closes the transaction. Each public method turns failures into
 * WpkKernelException, and the single InitTransactionResult instance is shared between
 * initTransaction and the DCC step.
 */
package com.torbetix.wpk.logic.paymentlogic.impl;

import com.torbetix.wpk.common.KeyedInputMode;
import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.common.exception.WpkKernelException;
import com.torbetix.wpk.common.objects.EmvConfiguration;
import com.torbetix.wpk.common.objects.TerminalInfo;
import com.torbetix.wpk.common.wpkenum.DeviceReaderModes;
import com.torbetix.wpk.common.wpkenum.PedMessageRequiredKeys;
import com.torbetix.wpk.common.wpkenum.PosEntryModes;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.common.wpkenum.TransactionPaymentMode;
import com.torbetix.wpk.common.wpkenum.TransactionTypes;
import com.torbetix.wpk.hal.device.driver.exception.WpkDeviceDriverException;
import com.torbetix.wpk.hal.device.wrapper.HalWrapper;
import com.torbetix.wpk.hal.device.wrapper.exception.WpkDeviceWrapperException;
import com.torbetix.wpk.hal.device.wrapper.factories.HardwareAbstractionFactory;
import com.torbetix.wpk.hal.device.wrapper.objects.KeyedInputWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.KeyedInputWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.SecondGenAcWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.SecondGenAcWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionEndWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionEndWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionStartWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionStartWrapperResult;
import com.torbetix.wpk.logic.helpercmd.impl.HelperCommandsImpl;
import com.torbetix.wpk.logic.helpercmd.objects.DeviceInfo;
import com.torbetix.wpk.logic.paymentlogic.PaymentLogic;
import com.torbetix.wpk.logic.paymentlogic.objects.ContinueTransactionParam;
import com.torbetix.wpk.logic.paymentlogic.objects.ContinueTransactionResult;
import com.torbetix.wpk.logic.paymentlogic.objects.InitTransactionResult;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionEndParam;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionEndResult;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionStartParam;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionStartResult;
import com.torbetix.wpk.logic.paymentlogic.processing.ProcessCashBack;
import com.torbetix.wpk.logic.paymentlogic.processing.ProcessDcc;
import com.torbetix.wpk.logic.ped.configuration.objects.LogicMapper;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpk.physical.comm.exception.WpkPhysicalCommException;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;
import com.torbetix.wpt.commons.logging.aspect.annotation.Loggable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation class for the PaymentLogic interface.
 */
public class PaymentLogicImpl implements PaymentLogic {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentLogicImpl.class);

    private final TerminalInfo terminalInfo;
    private final LogicMapper mapper;
    private final HalWrapper halWrapper;
    private final HelperCommandsImpl helperCommandsImpl;
    private final EmvConfiguration emvConfiguration;
    private final ProcessDcc processDcc;
    private final ProcessCashBack processCashBack;
    /**
     * Created once per instance and never replaced. Each initTransaction call writes into this
     * same object, so a value set by one call stays for the next unless that call overwrites it.
     * startTransaction also hands it to the DCC processing.
     */
    private final InitTransactionResult initTransactionResult;

    /**
     * Instantiates a new Payment logic implementation.
     *
     * @param pedConnection     the pedConnection object
     * @param terminalInfo      the terminalInfo object
     */
    public PaymentLogicImpl(PedConnection pedConnection, TerminalInfo terminalInfo) {
        this.terminalInfo = terminalInfo;
        this.mapper = new LogicMapper();
        // The hardware wrapper and the helper commands are both built on the same pedConnection,
        // so device info reads and transaction commands share one link.
        this.halWrapper = new HardwareAbstractionFactory().getHalWrapper(pedConnection, this.terminalInfo);
        this.helperCommandsImpl = new HelperCommandsImpl(pedConnection, terminalInfo);
        // Read once at construction. The DCC and cashback processors get this same configuration,
        // and the domestic-AID lookups below read its terminal EMV file on every call.
        this.emvConfiguration = terminalInfo.getEmvConfiguration();
        processDcc = new ProcessDcc(emvConfiguration);
        processCashBack = new ProcessCashBack(emvConfiguration);
        initTransactionResult = new InitTransactionResult();
    }

    /**
     * Method to initialize a transaction and check the PED serial number against the terminal configuration.
     *
     * @return the init transaction result object
     */
    @Override
    @Loggable
    public InitTransactionResult initTransaction() {
        try {
            // Device details come from the helper commands, not from the wrapper used for
            // transaction steps.
            DeviceInfo deviceInfo = helperCommandsImpl.getDeviceInfo();
            // The matcher returns true on a mismatch, not on a match. In that case the method
            // returns at once with SERIAL_NUMBER_MISMATCH, and the firmware, serial and SRED
            // fields are not refreshed.
            if (matchSerialNumberFromPedConfiguration(deviceInfo)) {
                initTransactionResult.setErrorCode(ResponseCodes.SERIAL_NUMBER_MISMATCH);
                return initTransactionResult;
            } else {
                initTransactionResult.setSuccessfulResponse(ResponseCodes.SUCCESS);
            }
            initTransactionResult.setFirmwareVersion(deviceInfo.getFirmwareVersion());
            initTransactionResult.setVerifonePtid(deviceInfo.getVerifonePtid());
            initTransactionResult.setSerialNumber(deviceInfo.getSerialNumber());
            // A PED without SRED still gets its details and the success response, but the non-P2PE
            // error code is added on top. The caller must therefore check the error code as well
            // as the response.
            boolean isSredEnable = deviceInfo.isSredEnable();
            initTransactionResult.setSredEnable(deviceInfo.isSredEnable());
            if (!isSredEnable) {
                initTransactionResult.setErrorCode(ResponseCodes.ERROR_NON_P2PE_PED_FOUND);
            }
        } catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException ex) {
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkKernelException(ex.getAppErrorCode(), ex.getAppErrorMessage(), ex.getAppErrorReason(),
                    ex.getAppErrorSource(), ex.getAppErrorRecoveryAction(), ex.getThrowable());
        } catch (WpkKernelException wpkKernelException) {
            LOGGER.error("ERROR_MSG", wpkKernelException);
            throw wpkKernelException;
        } catch (Exception ex) {
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkKernelException(WpkExceptionMessages.WPK_EXCEPTION_INIT_TRANSACTION.getErrorCode(),
                    WpkExceptionMessages.WPK_EXCEPTION_INIT_TRANSACTION.getErrorMessage(),
                    "",
                    "wpk-logic : initTransaction()",
                    WpkExceptionMessages.WPK_EXCEPTION_INIT_TRANSACTION.getErrorRecoveryAction(),
                    ex);
        }
        return initTransactionResult;
    }

    /**
     * Initiation of the transaction begins by initializing the first gen methods.
     *
     * @param transactionStartParam the parameter object containing the initial set of parameter values for the transaction.
     * @param messageCallback       the message callback object which will be invoked for updating the values of Prompt, LCD dialog box etc
     * @return the transaction start result object containing actual final values.
     */
    @Override
    @Loggable
    public TransactionStartResult startTransaction(TransactionStartParam transactionStartParam, MessageCallback messageCallback) {
        try {
            // A missing transaction type or amount throws IllegalArgumentException. That exception
            // reaches the generic catch below and becomes a start-transaction kernel exception.
            checkMandatoryParam(transactionStartParam);
            // The terminal's currency code and overall contactless limit replace whatever the
            // caller set. This happens before mapping, so the wrapper parameter carries the
            // terminal values.
            if (terminalInfo != null && terminalInfo.getEmvConfigurationTags() != null) {
                transactionStartParam.setTransactionCurrencyCode(terminalInfo.getEmvConfigurationTags().getCurrencyCode());
                transactionStartParam.setOverAllContactLessTxnLimit(terminalInfo.getEmvConfigurationTags().getOverallCtlsLimit());
            }
            TransactionStartWrapperParam startWrapperParam = mapper.mapStartEmvParam(transactionStartParam);
            // Auto application selection is on only when the domestic AID list and both threshold
            // amounts are all configured.
            startWrapperParam.setPerformAutoAppSelection(isDomesticCardApplicationPresent());
            TransactionStartWrapperResult wrapperResult = null;
            // A non-numeric transaction type throws NumberFormatException here, which ends up in
            // the generic catch.
            int transactionType = Integer.parseInt(transactionStartParam.getTransactionType());

            // A card result supplied by the caller is mapped directly, and no new read is made
            // from the device.
            if (transactionStartParam.getCheckCardResult() != null) {
                wrapperResult = mapper.mapCheckCardResult(transactionStartParam.getCheckCardResult());
            } else if (!startWrapperParam.isCnpIndicator() && !startWrapperParam.isKeyedIndicator()) {
                wrapperResult = halWrapper.readCardData(startWrapperParam, messageCallback);
            } else {
                // Refunds do not ask for the CVV during keyed entry.
                if (transactionType == TransactionTypes.REFUND.getValue()) {
                    startWrapperParam.setCvvInputRequired(false);
                }
                wrapperResult = halWrapper.performKeyedTransaction(startWrapperParam, messageCallback);

                // On cancel or timeout the successful response is cleared and the error code
                // stays. The first generate AC check and the final error-clearing step then both
                // treat the result as failed.
                if (wrapperResult.getErrorCode() != null && (wrapperResult.getErrorCode().equals(ResponseCodes.ERROR_CANCEL_PRESSED)
                        || wrapperResult.getErrorCode().equals(ResponseCodes.ERROR_TIMEOUT_OCCURED))) {
                    wrapperResult.setSuccessfulResponse(null);
                } else {
                    // The AVS prompts run before the POS entry mode is set. An AVS failure leaves
                    // its own error code on the result.
                    wrapperResult = checkAvsDetailRequired(transactionStartParam, wrapperResult);
                    wrapperResult = setPosEntryModeForKeyedCnp(transactionStartParam, wrapperResult);
                }
            }
            if (wrapperResult != null) {
                // The caller's total amount is copied onto the result, because the
                // domestic-application threshold check and the cashback step read it from there.
                wrapperResult.setTotalTransactionAmount(transactionStartParam.getTotalTransactionAmount());
                int getTxnType = Integer.parseInt(transactionStartParam.getTransactionType());
                // When auto selection is on, the multi-application step may perform the first
                // generate AC itself and then clear the flag on startWrapperParam.
                if (startWrapperParam.isPerformAutoAppSelection()) {
                    wrapperResult = processMultiApplicationCard(startWrapperParam, wrapperResult, messageCallback);
                }

                // Cashback is processed only for transaction type 0 and only when a primary
                // account number was obtained.
                if (getTxnType == 0 && wrapperResult.getApplicationPrimaryAccountNumber() != null) {
                    wrapperResult = processCashBack.processCashBackTransaction(transactionStartParam, wrapperResult, messageCallback, helperCommandsImpl,
                            halWrapper);
                }

                // The variable is reassigned further down, so it is copied into final locals that
                // the logging lambdas can capture.
                final TransactionStartWrapperResult wrapperResult1 = wrapperResult;
                LOGGER.info("AMOUNT", () -> "Total Transaction", wrapperResult1::getTotalTransactionAmount);
                final TransactionStartWrapperResult wrapperResult2 = wrapperResult;
                LOGGER.info("AMOUNT", () -> "Other", wrapperResult2::getAmountOtherNumeric);
                // DCC/VAT processing needs transaction type 0 or 20, a DCC or VAT request, and POS
                // entry mode "05". Any other combination skips it.
                if (((getTxnType == 0) || (getTxnType == 20))
                        && (transactionStartParam.isDccTransaction() || transactionStartParam.isVatTransaction())) {
                    if (wrapperResult.getPosEntryMode() != null && wrapperResult.getPosEntryMode().equals("05")) {
                        wrapperResult = processDcc.processDccTransaction(transactionStartParam, wrapperResult, messageCallback, helperCommandsImpl,
                                emvConfiguration, initTransactionResult);
                    }
                }
                // The first generate AC runs only for a successful chip read and never for type
                // 20. The magstripe-with-keyboard reader is disabled first.
                if (wrapperResult.getSuccessfulResponse() != null && getTxnType != 20 && wrapperResult
                        .getSuccessfulResponse().equals(ResponseCodes.SUCCESS) && TransactionPaymentMode.CHIP.equals(wrapperResult.getTransactionPaymentMode
                        ())) {
                    halWrapper.disableDeviceReader(DeviceReaderModes.MAGS_STRIPE_WITH_KEYBOARD);
                    wrapperResult = halWrapper.performFirstGenAc(startWrapperParam, wrapperResult, messageCallback);
                }
                // The same DOMESTIC_AIDS property is parsed again here to mark whether the final
                // application is domestic. For example, "X1, X2 ,," becomes [X1, X2], and a
                // trimmed identifier of X2 sets the flag.
                String domesticAids = emvConfiguration.getTerminalEmvFile().getProperty("DOMESTIC_AIDS");
                if (wrapperResult.getApplicationIdentifier() != null && StringUtils.isNotBlank(domesticAids)) {
                    final List<String> domesticAidList = Arrays.stream(domesticAids.trim()
                            .split(","))
                            .map(String::trim)
                            .filter(StringUtils::isNotBlank)
                            .collect(Collectors.toList());
                    if (domesticAidList.contains(wrapperResult.getApplicationIdentifier().trim())) {
                        wrapperResult.setDomesticAidSelected(true);
                    }
                }
            }
            // When a successful response is present, the error code is cleared, so the mapped
            // result does not carry a stale error next to it.
            if (wrapperResult != null && wrapperResult.getSuccessfulResponse() != null) {
                wrapperResult.setErrorCode(null);
            }
            // A final copy is made so the logging lambda can capture the result.
            TransactionStartWrapperResult finalWrapperResult = wrapperResult;
            LOGGER.info("FINAL_START_RESULT", () -> finalWrapperResult);
            return mapper.mapStartEmvResult(wrapperResult);
        } catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException ex) {
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkKernelException(ex.getAppErrorCode(), ex.getAppErrorMessage(), ex.getAppErrorReason(),
                    ex.getAppErrorSource(), ex.getAppErrorRecoveryAction(), ex.getThrowable());
        } catch (WpkKernelException wpkKernelException) {
            LOGGER.error("ERROR_MSG", wpkKernelException);
            throw wpkKernelException;
        } catch (Exception ex) {
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkKernelException(WpkExceptionMessages.WPK_EXCEPTION_START_TRANSACTION.getErrorCode(),
                    WpkExceptionMessages.WPK_EXCEPTION_START_TRANSACTION.getErrorMessage(),
                    "",
                    "wpk-logic : startTransaction()",
                    WpkExceptionMessages.WPK_EXCEPTION_START_TRANSACTION.getErrorRecoveryAction(),
                    ex);
        }
    }


    /**
     * Method to check and process a card with multiple applications.
     *
     * @param emvTransactionStartParam the wrapper start parameters
     * @param wrapperResult            the card data read so far
     * @param messageCallback          the message callback object
     * @return the wrapper result after the first generate AC
     */
    private TransactionStartWrapperResult processMultiApplicationCard(TransactionStartWrapperParam emvTransactionStartParam,
                                                                      TransactionStartWrapperResult wrapperResult,
                                                                      MessageCallback messageCallback) {
        // The step acts only when the card reported its available applications as a map from
        // identifier to label. Without that map it only clears the auto-selection flag.
        if (Objects.nonNull(wrapperResult.getAvailableApplications())) {
            // Automatic choice is skipped when manual selection has been forced or when only one
            // application exists.
            if (!wrapperResult.isManualAppSelectionOverride() && wrapperResult.getAvailableApplications().size() > 1) {
                String domesticAid = checkDomesticApplication(wrapperResult.getAvailableApplications(), wrapperResult
                        .getTotalTransactionAmount());
                if (domesticAid != null) {
                    // The chosen domestic or non-domestic application takes its label from the map
                    // value. The available-applications map is then cleared on the result.
                    wrapperResult.setApplicationLabel(wrapperResult.getAvailableApplications().get(domesticAid));
                    wrapperResult.setApplicationIdentifier(domesticAid);
                    wrapperResult.setAvailableApplications(null);
                }
            }
            // The first generate AC runs whenever the map was present, whether or not an
            // application was picked here.
            wrapperResult = halWrapper.performFirstGenAc(emvTransactionStartParam, wrapperResult, messageCallback);
        }
        // The flag is cleared on the shared wrapper parameter in every path, after
        // startTransaction has already checked it.
        emvTransactionStartParam.setPerformAutoAppSelection(false);
        return wrapperResult;
    }

    /**
     * Method to select the single domestic application when the amount is within the threshold range,
     * or the single non-domestic application when the amount is outside it.
     *
     * @param aids         the available applications
     * @param amount       the transaction amount
     * @return the selected application identifier, else null value
     */
    private String checkDomesticApplication(Map<String, String> aids, String amount) {

        String domesticAids = emvConfiguration.getTerminalEmvFile().getProperty("DOMESTIC_AIDS");
        String minThresholdAmount = emvConfiguration.getTerminalEmvFile().getProperty("MIN_THRESHOLD_AMOUNT");
        String maxThresholdAmount = emvConfiguration.getTerminalEmvFile().getProperty("MAX_THRESHOLD_AMOUNT");
        try {
            // If any of the three properties is missing or blank, no application is picked and
            // null is returned.
            if (!(domesticAids == null || minThresholdAmount == null || maxThresholdAmount == null || (!StringUtils.isNotBlank(domesticAids.trim())) || (!StringUtils
                    .isNotBlank(minThresholdAmount.trim())) || (!StringUtils.isNotBlank(maxThresholdAmount.trim())))) {
                final List<String> domesticAidList = Arrays.stream(domesticAids.trim()
                        .split(","))
                        .map(String::trim)
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.toList());
                // A non-numeric threshold or amount is caught below, logged, and gives null. The
                // comparisons use plain integers in the same units as the amount string.
                int minThresholdAmountInt = Integer.parseInt(minThresholdAmount.trim());
                int maxThresholdAmountInt = Integer.parseInt(maxThresholdAmount.trim());
                int amountInt = Integer.parseInt(amount.trim());
                // Two copies of the key set are needed because retainAll and removeAll change
                // their list in place.
                List<String> cardApplicationList = new ArrayList<>(aids.keySet());
                List<String> cardApplicationList1 = new ArrayList<>(aids.keySet());
                // Worked example: the card has {D1, I1}, the domestic list is [D1], min is 100 and
                // max is 5000. An amount of 2500 keeps [D1], which is within both bounds (both
                // inclusive), so D1 is returned. An amount of 6000 fails this branch.
                if (cardApplicationList.retainAll(domesticAidList)) {
                    if (cardApplicationList.size() == 1) {
                        if (amountInt >= minThresholdAmountInt && amountInt <= maxThresholdAmountInt) {
                            return cardApplicationList.get(0);
                        }
                    }
                }
                // Continuing the example, an amount of 6000 removes D1 and leaves [I1], and 6000 >
                // 5000, so I1 is returned. A card with {D1, D2, I1} never returns a domestic AID
                // because two remain, but it can still return I1 when the amount is out of range.
                if (cardApplicationList1.removeAll(domesticAidList)) {
                    if (cardApplicationList1.size() == 1) {
                        if (amountInt < minThresholdAmountInt || amountInt > maxThresholdAmountInt) {
                            return cardApplicationList1.get(0);
                        }
                    }
                }
            }
        } catch (NumberFormatException ex) {
            LOGGER.error("ERROR_MSG", ex);
        }
        return null;
    }

    /**
     * Method to check whether the domestic application selection is configured.
     *
     * @return true if the domestic AIDs and the threshold amounts are all configured, else false
     */
    private boolean isDomesticCardApplicationPresent() {

        String domesticAids = emvConfiguration.getTerminalEmvFile().getProperty("DOMESTIC_AIDS");
        String minThresholdAmount = emvConfiguration.getTerminalEmvFile().getProperty("MIN_THRESHOLD_AMOUNT");
        String maxThresholdAmount = emvConfiguration.getTerminalEmvFile().getProperty("MAX_THRESHOLD_AMOUNT");
        // Only the presence and non-blankness of the properties are checked here. Whether the
        // thresholds are numeric is tested later, in checkDomesticApplication.
        if ((domesticAids == null || minThresholdAmount == null || maxThresholdAmount == null)
                || (!StringUtils.isNotBlank(domesticAids.trim()) || !StringUtils.isNotBlank(minThresholdAmount.trim())
                || !StringUtils.isNotBlank(maxThresholdAmount.trim()))) {
            return false;
        }
        return true;
    }

    private TransactionStartWrapperResult checkAvsDetailRequired(TransactionStartParam transactionStartParam,
                                                                 TransactionStartWrapperResult wrapperResult) {
        // AVS prompts run only for card-not-present sales and pre-authorisations. A keyed-only
        // entry skips them.
        int transactionType = Integer.parseInt(transactionStartParam.getTransactionType());
        if (transactionStartParam.isCnpIndicator() && (transactionType == TransactionTypes.SALE.getValue() || transactionType == TransactionTypes
                .PREAUTH.getValue())) {
            return getAvsDetails(transactionStartParam, wrapperResult);
        }
        return wrapperResult;
    }

    private TransactionStartWrapperResult getAvsDetails(TransactionStartParam transactionStartParam,
                                                        TransactionStartWrapperResult wrapperResult) {
        // One keyed-input parameter object is reused for every prompt, and each getter sets its
        // own message key and length before calling the device.
        KeyedInputWrapperParam keyedInputWrapperParam = new KeyedInputWrapperParam();
        // When AVS rules are not applied, both address and zip become required and the either-or
        // option is switched off. These changes are made on the caller's parameter object.
        if (!transactionStartParam.isApplyAvsRules()) {
            transactionStartParam.setAddressInputRequired(true);
            transactionStartParam.setZipCodeInputRequired(true);
            transactionStartParam.setEitherAddressOrZipCodeRequired(false);
        }
        // In the non-mandatory path each detail is asked for once, without retries.
        if (!transactionStartParam.isAvsDetailsMandatory()) {
            if (transactionStartParam.isEitherAddressOrZipCodeRequired()) {
                transactionStartParam.setAddressInputRequired(true);
                transactionStartParam.setZipCodeInputRequired(true);
            }
            if (transactionStartParam.isAddressInputRequired()) {
                getAddressFromKeyedInput(keyedInputWrapperParam, wrapperResult);
            }
            // The error is set only when no address is stored. This covers a cancelled prompt, and
            // also a blank entry when the address was null to begin with.
            if (transactionStartParam.isAddressInputRequired() && wrapperResult.getAddress() == null) {
                wrapperResult.setErrorCode(ResponseCodes.ERROR_CANCEL_PRESSED_OR_TIMEOUT);
                return wrapperResult;
            }
            // A blank zip entry makes the getter return false. That ends AVS collection here
            // without setting any error code.
            if (transactionStartParam.isZipCodeInputRequired() && !getZipCodeFromKeyedInput(keyedInputWrapperParam, wrapperResult)) {
                return wrapperResult;
            }
            if (transactionStartParam.isZipCodeInputRequired() && wrapperResult.getZipCode() == null) {
                wrapperResult.setErrorCode(ResponseCodes.ERROR_CANCEL_PRESSED_OR_TIMEOUT);
                return wrapperResult;
            }
        } else {
            // In the mandatory path, the either-or flag chooses between the single-detail rules
            // and the all-details rules.
            return handleIfAvsMandatory(transactionStartParam, wrapperResult, keyedInputWrapperParam);
        }
        return wrapperResult;
    }

    private TransactionStartWrapperResult handleIfAvsMandatory(TransactionStartParam transactionStartParam,
                                                               TransactionStartWrapperResult wrapperResult, KeyedInputWrapperParam
                                                                       keyedInputWrapperParam) {
        if (transactionStartParam.isEitherAddressOrZipCodeRequired()) {
            return handleAnyOfDetailsMandatory(transactionStartParam, wrapperResult, keyedInputWrapperParam);
        } else {
            return handleAllAvsDetailsMandatory(transactionStartParam, wrapperResult, keyedInputWrapperParam);
        }
    }

    private TransactionStartWrapperResult handleAnyOfDetailsMandatory(TransactionStartParam transactionStartParam,
                                                                      TransactionStartWrapperResult wrapperResult, KeyedInputWrapperParam
                                                                              keyedInputWrapperParam) {
        // The address is asked for once. A non-blank entry or a cancel returns true, while a blank
        // entry switches to the zip code with retries.
        if (getAddressFromKeyedInput(keyedInputWrapperParam, wrapperResult)) {

            if (wrapperResult.getAddress() == null) {
                wrapperResult.setErrorCode(ResponseCodes.ERROR_CANCEL_PRESSED_OR_TIMEOUT);
                return wrapperResult;
            }
            // Once an address is given, a blank zip is accepted and only a cancelled zip prompt is
            // an error.
            if (getZipCodeFromKeyedInput(keyedInputWrapperParam, wrapperResult)) {
                if (wrapperResult.getZipCode() == null) {
                    wrapperResult.setErrorCode(ResponseCodes.ERROR_CANCEL_PRESSED_OR_TIMEOUT);
                    return wrapperResult;
                }
            }
        } else {
            // The retry helper sets its own error code, so its return value is not needed here.
            retryAndGetZipDetails(wrapperResult, keyedInputWrapperParam);
            return wrapperResult;
        }
        return wrapperResult;
    }

    private TransactionStartWrapperResult handleAllAvsDetailsMandatory(TransactionStartParam transactionStartParam,
                                                                       TransactionStartWrapperResult wrapperResult, KeyedInputWrapperParam
                                                                               keyedInputWrapperParam) {
        // The address is collected, with retries, before the zip code. A failed address returns
        // immediately, so the zip prompt is never shown.
        if (transactionStartParam.isAddressInputRequired() || transactionStartParam.isZipCodeInputRequired()) {
            if (transactionStartParam.isAddressInputRequired() && retryAndGetAddressDetails(wrapperResult, keyedInputWrapperParam)) {
                return wrapperResult;
            }
            if (transactionStartParam.isZipCodeInputRequired() && retryAndGetZipDetails(wrapperResult, keyedInputWrapperParam)) {
                return wrapperResult;
            }
        }
        return wrapperResult;
    }

    private boolean retryAndGetZipDetails(TransactionStartWrapperResult wrapperResult, KeyedInputWrapperParam keyedInputWrapperParam) {
        // The retry helpers return true when they have set an error and the caller must stop.
        // Trace with blanks every time: the counter is 3, then 2, 1 and 0 after each test, and the
        // failing test on 0 leaves it at -1. A success on the third attempt breaks out with 0.
        int retryCounter = 3;
        while (retryCounter-- > 0) {
            // A cancel or timeout ends the retries at once with the cancel/timeout error. Only
            // blank entries use up attempts.
            if (getZipCodeFromKeyedInput(keyedInputWrapperParam, wrapperResult)) {
                if (wrapperResult.getZipCode() == null) {
                    wrapperResult.setErrorCode(ResponseCodes.ERROR_CANCEL_PRESSED_OR_TIMEOUT);
                    return true;
                }
                break;
            }
        }
        // the counter only drops below zero when every attempt was left blank
        if (retryCounter < 0) {
            wrapperResult.setErrorCode(ResponseCodes.ERROR_AVS_DETAILS_MANDATORY);
            return true;
        }
        return false;
    }

    /**
     * Mirrors the zip retry: up to three attempts, and the same meaning for the counter and the
     * return value.
     */
    private boolean retryAndGetAddressDetails(TransactionStartWrapperResult wrapperResult, KeyedInputWrapperParam keyedInputWrapperParam) {
        int retryCounter = 3;
        while (retryCounter-- > 0) {
            if (getAddressFromKeyedInput(keyedInputWrapperParam, wrapperResult)) {
                if (wrapperResult.getAddress() == null) {
                    wrapperResult.setErrorCode(ResponseCodes.ERROR_CANCEL_PRESSED_OR_TIMEOUT);
                    return true;
                }
                break;
            }
        }
        if (retryCounter < 0) {
            wrapperResult.setErrorCode(ResponseCodes.ERROR_AVS_DETAILS_MANDATORY);
            return true;
        }
        return false;
    }

    /**
     * The getter returns false only for a successful but blank entry (null or whitespace), and
     * leaves the stored zip untouched. A failed input stores null and returns true, and the caller
     * reads that null as cancel or timeout.
     */
    private boolean getZipCodeFromKeyedInput(KeyedInputWrapperParam keyedInputWrapperParam, TransactionStartWrapperResult wrapperResult) {
        keyedInputWrapperParam.setLanguageFileMessageKey(PedMessageRequiredKeys.MESSAGEKEY_ZIPCODE.getMessageKey());
        // The input is limited to 16 alphanumeric characters, and the value is stored without
        // trimming.
        keyedInputWrapperParam.setMaximumInputLength(16);
        KeyedInputWrapperResult keyedInputWrapperResult = halWrapper.getKeyedInput(keyedInputWrapperParam, KeyedInputMode.ALPHANUMERIC, 0L);
        if (keyedInputWrapperResult.isSuccessful()) {
            String keyedData = keyedInputWrapperResult.getData();
            if (keyedData == null || keyedData.trim().length() == 0) {
                return false;
            }
            wrapperResult.setZipCode(keyedData);
        } else {
            wrapperResult.setZipCode(null);
        }
        return true;
    }

    /**
     * Same contract as the zip getter, applied to the address field.
     */
    private boolean getAddressFromKeyedInput(KeyedInputWrapperParam keyedInputWrapperParam, TransactionStartWrapperResult wrapperResult) {
        keyedInputWrapperParam.setLanguageFileMessageKey(PedMessageRequiredKeys.MESSAGEKEY_ADDRESS.getMessageKey());
        keyedInputWrapperParam.setMaximumInputLength(16);
        KeyedInputWrapperResult keyedInputWrapperResult = halWrapper.getKeyedInput(keyedInputWrapperParam, KeyedInputMode.ALPHANUMERIC, 0L);
        if (keyedInputWrapperResult.isSuccessful()) {
            String keyedData = keyedInputWrapperResult.getData();
            if (keyedData == null || keyedData.trim().length() == 0) {
                return false;
            } else {
                wrapperResult.setAddress(keyedData);
            }
        } else {
            wrapperResult.setAddress(null);
        }
        return true;
    }

    private TransactionStartWrapperResult setPosEntryModeForKeyedCnp(TransactionStartParam transactionStartParam, TransactionStartWrapperResult
            wrapperResult) {
        // The POS entry mode is set only on SUCCESS. If both flags are set, the keyed mode wins
        // because it is applied last.
        if (wrapperResult != null && wrapperResult.getSuccessfulResponse() != null && wrapperResult.getSuccessfulResponse().equals(ResponseCodes
                .SUCCESS)) {
            if (transactionStartParam.isCnpIndicator()) {
                wrapperResult.setPosEntryMode(PosEntryModes.POS_ENTRY_MODE_KEYED_CNP.getPosEntryMode());
            }
            if (transactionStartParam.isKeyedIndicator()) {
                wrapperResult.setPosEntryMode(PosEntryModes.POS_ENTRY_MODE_KEYED.getPosEntryMode());
            }
        }
        return wrapperResult;
    }

    /**
     * Only null or the empty string are rejected, so a whitespace-only type or amount passes this
     * check.
     */
    private void checkMandatoryParam(TransactionStartParam transactionStartParam) throws IllegalArgumentException {
        if (transactionStartParam.getTransactionType() == null || transactionStartParam.getTransactionType().equals("")) {
            throw new IllegalArgumentException("Required Parameter 'Transaction type' missing");
        } else if (transactionStartParam.getTotalTransactionAmount() == null || transactionStartParam.getTotalTransactionAmount().equals("")) {
            throw new IllegalArgumentException("Required Parameter 'Transaction amount' missing");
        }
    }

    /**
     * Only the type is required here, because readCardData works out what to do when the amount is
     * missing.
     */
    private void checkMandatoryParamForCheckCard(TransactionStartParam transactionStartParam) {
        if (transactionStartParam.getTransactionType() == null || transactionStartParam.getTransactionType().equals("")) {
            throw new IllegalArgumentException("Required Parameter 'Transaction type' missing");
        }
    }

    /**
     * Initiation of the transaction begins by checking the card details.
     *
     * @param transactionStartParam   the parameter object containing the initial set of parameter values for the transaction.
     * @param messageCallback         the message callback object which will be invoked for updating the values of Prompt, LCD dialog box etc
     * @return the transaction start result object containing actual final values.
     */
    @Override
    @Loggable
    public TransactionStartResult readCardData(TransactionStartParam transactionStartParam, MessageCallback messageCallback){
        try {
            checkMandatoryParamForCheckCard(transactionStartParam);
            if (terminalInfo != null && terminalInfo.getEmvConfigurationTags() != null) {
                transactionStartParam.setTransactionCurrencyCode(terminalInfo.getEmvConfigurationTags().getCurrencyCode());
                transactionStartParam.setOverAllContactLessTxnLimit(terminalInfo.getEmvConfigurationTags().getOverallCtlsLimit());
            }

            TransactionStartWrapperParam startWrapperParam = mapper.mapStartEmvParam(transactionStartParam);
            TransactionStartWrapperResult wrapperResult = null;
            int transactionType = Integer.parseInt(transactionStartParam.getTransactionType());

            // Keyed entry here gets no AVS prompts and no special cancel/timeout handling. A
            // card-not-present flag alone does not select this branch.
            if (startWrapperParam.isKeyedIndicator()) {
                if (transactionType == TransactionTypes.REFUND.getValue()) {
                    startWrapperParam.setCvvInputRequired(false);
                }
                wrapperResult = halWrapper.performKeyedTransaction(startWrapperParam, messageCallback);
                wrapperResult = setPosEntryModeForKeyedCnp(transactionStartParam, wrapperResult);
            }
            else if(startWrapperParam.getTotalTransactionAmount() != null){
                wrapperResult = halWrapper.readCardData(startWrapperParam, messageCallback);
            }
            else{
                // With no amount, the read is restricted to contact only and the amount is set to
                // "0".
                startWrapperParam.setPemContactOnly(true);
                startWrapperParam.setTotalTransactionAmount("0");
                wrapperResult = halWrapper.readCardData(startWrapperParam, messageCallback);
            }

            // Unlike startTransaction, no application selection, cashback, DCC or first generate
            // AC is done here. Only the raw read result is mapped.
            if (wrapperResult != null && wrapperResult.getSuccessfulResponse() != null) {
                wrapperResult.setErrorCode(null);
            }
            return mapper.mapStartEmvResult(wrapperResult);
        } catch( WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException ex){
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkKernelException(ex.getAppErrorCode(), ex.getAppErrorMessage(), ex.getAppErrorReason(),
                    ex.getAppErrorSource(), ex.getAppErrorRecoveryAction(), ex.getThrowable());
        } catch (WpkKernelException wpkKernelException){
            LOGGER.error("ERROR_MSG", wpkKernelException);
            throw wpkKernelException;
        } catch (Exception ex){
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkKernelException(WpkExceptionMessages.WPK_EXCEPTION_START_TRANSACTION.getErrorCode(),
                    WpkExceptionMessages.WPK_EXCEPTION_START_TRANSACTION.getErrorMessage(),
                    "",
                    "wpk-logic : startTransaction()",
                    WpkExceptionMessages.WPK_EXCEPTION_START_TRANSACTION.getErrorRecoveryAction(),
                    ex);

        }
    }

    /**
     * Method to continue the transaction by performing the second generate AC.
     *
     * @param continueTransactionParam the continue transaction param object containing the values from the set of parameters
     *                                 retrieved from start transaction.
     * @return the continue transaction result object
     */
    @Override
    @Loggable
    public ContinueTransactionResult continueTransaction(ContinueTransactionParam continueTransactionParam) {
        try {
            // The second generate AC is driven entirely by the mapped continue parameters. No
            // state from this instance goes into it.
            SecondGenAcWrapperParam secondGenAcWrapperParam = mapper.mapSecondGenLogicParam(continueTransactionParam);
            SecondGenAcWrapperResult secondGenWrapperResult = halWrapper.performSecondGenAc(secondGenAcWrapperParam);
            ContinueTransactionResult continueTransactionResult = mapper.mapSecondGenResult(secondGenWrapperResult);
            if (continueTransactionResult != null) {
                LOGGER.info("FINAL_CONTINUE_RESULT", () -> continueTransactionResult);
            }
            return continueTransactionResult;
        } catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException ex) {
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkKernelException(ex.getAppErrorCode(), ex.getAppErrorMessage(), ex.getAppErrorReason(),
                    ex.getAppErrorSource(), ex.getAppErrorRecoveryAction(), ex.getThrowable());
        } catch (WpkKernelException wpkKernelException) {
            LOGGER.error("ERROR_MSG", wpkKernelException);
            throw wpkKernelException;
        } catch (Exception ex) {
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkKernelException(WpkExceptionMessages.WPK_EXCEPTION_SECOND_GEN_AC.getErrorCode(),
                    WpkExceptionMessages.WPK_EXCEPTION_SECOND_GEN_AC.getErrorMessage(),
                    "",
                    "wpk-logic : continueTransaction()",
                    WpkExceptionMessages.WPK_EXCEPTION_SECOND_GEN_AC.getErrorRecoveryAction(),
                    ex);
        }
    }


    /**
     * Method to complete the end transaction
     *
     * @param transactionEndParam the transaction end param object.
     * @param messageCallback     the message callback object which will be invoked for updating the values of Prompt, LCD dialog box etc.
     * @return the transaction end result object.
     */
    @Override
    @Loggable
    public TransactionEndResult endTransaction(TransactionEndParam transactionEndParam, MessageCallback messageCallback) {
        // The result is null only if the mapper returns null. Every failure throws instead.
        TransactionEndResult transactionEndResult = null;
        try {
            TransactionEndWrapperParam transactionEndWrapperParam = mapper.mapEndTransactionLogicParam(transactionEndParam);
            TransactionEndWrapperResult transactionEndWrapperResult = halWrapper.endTransaction(transactionEndWrapperParam, messageCallback);
            transactionEndResult = mapper.mapTransactionEndResult(transactionEndWrapperResult);

        } catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException ex) {
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkKernelException(ex.getAppErrorCode(), ex.getAppErrorMessage(), ex.getAppErrorReason(),
                    ex.getAppErrorSource(), ex.getAppErrorRecoveryAction(), ex.getThrowable());
        } catch (WpkKernelException wpkKernelException) {
            LOGGER.error("ERROR_MSG", wpkKernelException);
            throw wpkKernelException;
        } catch (Exception ex) {
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkKernelException(WpkExceptionMessages.WPK_EXCEPTION_END_TRANSACTION.getErrorCode(),
                    WpkExceptionMessages.WPK_EXCEPTION_END_TRANSACTION.getErrorMessage(),
                    "",
                    "wpk-logic : endTransaction()",
                    WpkExceptionMessages.WPK_EXCEPTION_END_TRANSACTION.getErrorRecoveryAction(),
                    ex);
        }
        return transactionEndResult;
    }

    /**
     * A return of true means mismatch. A missing terminal or a missing configured serial counts as
     * a mismatch, while a configured serial with no device serial counts as a match. For example,
     * "ABC" against "ABC" gives false, and "ABC" against "ABD" gives true.
     */
    private boolean matchSerialNumberFromPedConfiguration(DeviceInfo deviceInfo) {
        if (terminalInfo == null || terminalInfo.getSerialNumber() == null || deviceInfo.getSerialNumber() == null) {
            if (terminalInfo == null || terminalInfo.getSerialNumber() == null) {
                return true;
            } else {
                return false;
            }
        } else {
            if (terminalInfo.getSerialNumber().equals(deviceInfo.getSerialNumber())) {
                return false;
            }
            return true;
        }
    }

}
