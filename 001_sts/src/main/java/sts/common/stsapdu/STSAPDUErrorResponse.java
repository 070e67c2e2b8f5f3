package sts.common.stsapdu;

/**
 * A standard response kept as a distinct type so that errors can be told apart by class.
 */
public class STSAPDUErrorResponse extends STSAPDUStandardResponse {
    // Nothing else to do.  Just here for identification.
}
