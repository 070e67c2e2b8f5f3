/*
 * Runs a fixed card-reading sequence: subclasses supply each device step, and readCardData calls
 * those steps in order, passing each step's result into the next. A later step runs only when a
 * flag on the current result asks for it, so a step hands on work by setting isCtlsFallforward,
 * isFallback or isChipReadRequired.
 */
package com.torbetix.wpk.hal.device.driver;

import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.wpkenum.WpkNotification;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverResult;

public abstract class CardDataReader {

    public TransactionStartDriverResult readCardData(TransactionStartDriverParam cardDataReadParams,
                                                     MessageCallback messageCallback) {

        TransactionStartDriverResult cardDataReaderResult = new TransactionStartDriverResult();

        // Both checks test the same contact-only flag, so with an unchanged parameter object
        // exactly one of the contactless and contact reads starts.
        if (!cardDataReadParams.isPemContactOnly()) {
            cardDataReaderResult = startCtlsRead(cardDataReadParams, cardDataReaderResult, messageCallback);
        }

        if (cardDataReadParams.isPemContactOnly()) {
            cardDataReaderResult = startContactRead(cardDataReadParams, cardDataReaderResult, messageCallback);
        }

        //Handling Contactless fallforward scenario from Ingenico Device.
        if (cardDataReaderResult.isCtlsFallforward()) {
            // The handler's result replaces the current one, and its POS entry mode decides
            // whether the read counts as contactless.
            cardDataReaderResult = handleCtlsFallForward(cardDataReadParams, cardDataReaderResult, messageCallback);
            // Only modes 07 and 91 set contactless mode; 91 sends MSD_CARD_TAPPED and 07 sends
            // EMV_CARD_TAPPED, while a null or other mode leaves both untouched.
            if (cardDataReaderResult.getPosEntryMode() != null && (cardDataReaderResult.getPosEntryMode().equals("07") || cardDataReaderResult.getPosEntryMode().equals("91"))) {
                cardDataReaderResult.setContactlessMode(true);
                if (cardDataReaderResult.getPosEntryMode().equals("91")) {
                    messageCallback.sendNotification(WpkNotification.MSD_CARD_TAPPED);
                } else {
                    messageCallback.sendNotification(WpkNotification.EMV_CARD_TAPPED);
                }
            }
        }
        //Handling fallback if ICC contactless read fails
        if (cardDataReaderResult.isFallback()) {
            // Fallback is checked after fall-forward, so a fall-forward result that sets the
            // fallback flag is handled in the same call.
            cardDataReaderResult = handleFallback(cardDataReadParams, cardDataReaderResult, messageCallback);
        }

        if (cardDataReaderResult.isChipReadRequired()) {
            cardDataReaderResult = performChipRead(cardDataReadParams, cardDataReaderResult, messageCallback);
        }

        // Only this step is guarded against null; the flag checks above call the result directly,
        // so every step must return a non-null result.
        if (cardDataReaderResult != null){
            cardDataReaderResult.setChdEncryptionType("INGENICO_DUKPT_PIN");
        }
        return cardDataReaderResult;
    }

    protected abstract TransactionStartDriverResult handleCtlsFallForward(TransactionStartDriverParam cardDataReadParams, TransactionStartDriverResult cardDataReaderResult, MessageCallback messageCallback);

    protected abstract TransactionStartDriverResult startCtlsRead(TransactionStartDriverParam cardDataReadParams, TransactionStartDriverResult cardDataReaderResult, MessageCallback messageCallback);

    protected abstract TransactionStartDriverResult startContactRead(TransactionStartDriverParam cardDataReadParams, TransactionStartDriverResult cardDataReaderResult, MessageCallback messageCallback);

    protected abstract TransactionStartDriverResult handleFallback(TransactionStartDriverParam cardDataReadParams, TransactionStartDriverResult cardDataReaderResult, MessageCallback messageCallback);

    protected abstract TransactionStartDriverResult performChipRead(TransactionStartDriverParam cardDataReadParams, TransactionStartDriverResult cardDataReaderResult, MessageCallback messageCallback);
}
