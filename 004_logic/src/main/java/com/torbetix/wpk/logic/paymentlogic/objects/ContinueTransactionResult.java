package com.torbetix.wpk.logic.paymentlogic.objects;

import com.torbetix.wpk.common.objects.ContinueTransactionCommonResult;

/**
 * ContinueTransactionResult object describes the result returned from continueTransaction method call.
 */
public class ContinueTransactionResult extends ContinueTransactionCommonResult {

}
