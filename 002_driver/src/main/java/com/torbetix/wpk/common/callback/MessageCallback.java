package com.torbetix.wpk.common.callback;

import com.torbetix.wpk.common.objects.CashBackRequestParameter;
import com.torbetix.wpk.common.objects.CashBackResponse;
import com.torbetix.wpk.common.objects.Dataset;
import com.torbetix.wpk.common.objects.DccRequestParameter;
import com.torbetix.wpk.common.objects.DccResponse;
import com.torbetix.wpk.common.wpkenum.DatasetType;
import com.torbetix.wpk.common.wpkenum.WpkNotification;

/**
 * Calls from the kernel back to the host program during a transaction.
 */
public interface MessageCallback {

    /**
     * Kinds of message the kernel sends to the host.
     */
    enum MsgType {
        /**
         * The only kind; sendAction and getCashBackResponse both take it.
         */
        CASH_BACK_MSG
    }

    boolean sendNotification(WpkNotification notification);

    String sendAction(MsgType msgType, String message);

    /**
     * Any number of dataset types may be asked for in one call.
     */
    Dataset getDataset(String primaryAccountNumber, DatasetType... datasetTypes);

    DccResponse getDccOffer(DccRequestParameter dccRequestParameter);

    CashBackResponse getCashBackResponse(MsgType msgType, CashBackRequestParameter cashBackRequestParameter);
}
