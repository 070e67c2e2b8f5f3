/*
 * Passes a title and an array name straight to the common menu parameter.
 */
package com.torbetix.wpk.logic.helpercmd.objects;

import com.torbetix.wpk.common.objects.DisplayMenuCommonParam;

public class DisplayMenuParam extends DisplayMenuCommonParam {

  public DisplayMenuParam(String title, String arrayName) {
    super(title, arrayName);
  }
}
