package com.torbetix.wpk.logic.paymentlogic.objects;

import com.torbetix.wpk.common.objects.TransactionEndCommonParam;

/**
 * TransactionEndParam will hold the parameter needed for transaction end
 */
public class TransactionEndParam extends TransactionEndCommonParam {


}
