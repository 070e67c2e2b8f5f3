package com.torbetix.wpk.common.objects;

import com.torbetix.wpk.common.wpkenum.ResponseCodes;

import lombok.Getter;
import lombok.Setter;

/**
 * Result of a transaction end: whether the card was removed.
 */
@Getter
@Setter
public class TransactionEndCommonResult {

    private boolean cardRemoved;
    /**
     * This reference stays null until set; cardRemoved starts false.
     */
    private ResponseCodes errorCodes;
}
