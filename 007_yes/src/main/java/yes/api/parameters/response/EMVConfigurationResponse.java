package yes.api.parameters.response;

import yes.api.parameters.APIResponseParameter;

/**
 * Response bean of the EFT dataset server.
 */
public class EMVConfigurationResponse extends APIResponseParameter {
}
