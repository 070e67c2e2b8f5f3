package yes.api.parameters.request;

import yes.api.parameters.APIRequestParameter;

/**
 * Request bean of the EFT dataset server.
 */
public class EFTKeyChangeRequestEx extends APIRequestParameter {
}
