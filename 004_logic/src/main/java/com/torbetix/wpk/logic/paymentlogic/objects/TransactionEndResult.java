package com.torbetix.wpk.logic.paymentlogic.objects;

import com.torbetix.wpk.common.objects.TransactionEndCommonResult;

/**
 * TransactionEndResult object describes the result returned from endTransaction method call.
 */
public class TransactionEndResult extends TransactionEndCommonResult {

}
