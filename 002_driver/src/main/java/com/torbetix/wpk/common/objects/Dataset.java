package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Data the host holds for a card, such as the issuer's name and code.
 */
@Getter
@Setter
public class Dataset {

    /**
     * Null until a setter fills it, so check before reading the name or code.
     */
    private IssuerDataset issuerDataset;

    /**
     * The card issuer's name and code.
     */
    @Getter
    @Setter
    public static class IssuerDataset {

        private String name;
        private String code;
    }
}
