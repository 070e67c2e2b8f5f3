/*
 * Logic-layer message parameter. The three-argument constructor hands the message id, timeout and
 * boolean language flag to the parent.
 */
package com.torbetix.wpk.logic.helpercmd.objects;

import com.torbetix.wpk.common.objects.DisplayMessageCommonParam;

public class DisplayMessageParam extends DisplayMessageCommonParam {

  public DisplayMessageParam() {
  }

  public DisplayMessageParam(String messageId, int displayTimeout, boolean language) {
    super(messageId, displayTimeout, language);
  }
}
