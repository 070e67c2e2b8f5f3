package yes.api.parameters;

/**
 * Base of the response beans that the EFT dataset server returns.
 */
public class APIResponseParameter {
}
