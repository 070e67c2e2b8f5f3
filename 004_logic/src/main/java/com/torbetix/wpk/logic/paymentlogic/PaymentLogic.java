/*
 * Contract for a card transaction. Init, start, continue and end each return their own result
 * type, and all but init take a parameter object. Start, end and card reading also receive a
 * MessageCallback.
 */
package com.torbetix.wpk.logic.paymentlogic;

import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.logic.paymentlogic.objects.ContinueTransactionParam;
import com.torbetix.wpk.logic.paymentlogic.objects.ContinueTransactionResult;
import com.torbetix.wpk.logic.paymentlogic.objects.InitTransactionResult;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionEndParam;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionEndResult;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionStartParam;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionStartResult;

public interface PaymentLogic {

    InitTransactionResult initTransaction();

    TransactionStartResult startTransaction(TransactionStartParam transactionStartParam, MessageCallback messageCallback);

    ContinueTransactionResult continueTransaction(ContinueTransactionParam continueTransaction);

    TransactionEndResult endTransaction(TransactionEndParam transactionEndParam, MessageCallback messageCallback);

    /**
     * Uses the same parameter and result types as startTransaction, so card data comes back in the
     * start result's shape.
     */
    TransactionStartResult readCardData(TransactionStartParam transactionStartParam, MessageCallback messageCallback);
}
