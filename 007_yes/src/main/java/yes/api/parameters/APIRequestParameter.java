package yes.api.parameters;

/**
 * Base of the request beans sent to the EFT dataset server.
 */
public class APIRequestParameter {
}
