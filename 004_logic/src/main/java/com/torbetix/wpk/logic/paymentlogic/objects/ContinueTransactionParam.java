package com.torbetix.wpk.logic.paymentlogic.objects;

import com.torbetix.wpk.common.objects.ContinueTransactionCommonParam;

/***
 * This class will hold the parameters needed to continue transaction.
 **/
public class ContinueTransactionParam extends ContinueTransactionCommonParam {

}
