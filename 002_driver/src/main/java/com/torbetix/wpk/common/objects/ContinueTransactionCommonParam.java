package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Host authorisation data for completing a transaction, shared by the logic, wrapper and driver layers.
 */
@Getter
@Setter
public class ContinueTransactionCommonParam {

    /**
     * A plain int decision code; no enum here fixes its values.
     */
    private int authorisationDecision;
    private String authorisationCode;
    private String authorisationResponseCode;
    private String issuerAuthenticationData;
    private String issuerScriptTemplate2;
    private boolean contactlessMode;
}
