package com.torbetix.wpk.logic.paymentlogic.objects;

import com.torbetix.wpk.common.objects.TransactionStartCommonResult;

/***
 * TransactionStartResult object describes the result returned from TransactionStart method call.
 */
public class TransactionStartResult extends TransactionStartCommonResult {

}
