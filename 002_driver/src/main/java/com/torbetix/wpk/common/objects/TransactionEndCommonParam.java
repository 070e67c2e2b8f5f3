package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Parameters of a transaction end: the message left on the display.
 */
@Getter
@Setter
public class TransactionEndCommonParam {

    /**
     * May be null; nothing here supplies a default message.
     */
    private String displayMessage;
}
