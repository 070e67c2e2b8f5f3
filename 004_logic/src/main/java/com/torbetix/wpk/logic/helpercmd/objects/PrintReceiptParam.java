/*
 * Receipt print parameter. One constructor passes receipt HTML to the parent; the other takes
 * nothing.
 */
package com.torbetix.wpk.logic.helpercmd.objects;

import com.torbetix.wpk.common.objects.PrintReceiptCommonParam;

public class PrintReceiptParam extends PrintReceiptCommonParam {

  public PrintReceiptParam(String receiptHTML) {
    super(receiptHTML);
  }

  public PrintReceiptParam() {

  }
}
