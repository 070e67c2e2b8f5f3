package yes.api.client;

import java.net.URL;
import java.util.Vector;

import org.apache.soap.Constants;
import org.apache.soap.Fault;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

/**
 * Base of the SOAP clients: one RPC call over Apache SOAP with SOAP encoding, the beans mapped
 * in the given registry.
 */
public class SOAPClient {

	private final String endpoint;
	private final String namespace;
	private final SOAPMappingRegistry registry;
	/** Failure count that the clients share. */
	protected int p;

	public SOAPClient(String endpoint, String namespace, SOAPMappingRegistry registry) {
		this.endpoint = endpoint;
		this.namespace = namespace;
		this.registry = registry;
	}

	/**
	 * Calls the method at the client's endpoint with one argument (none when arg is null) and
	 * returns the result.
	 */
	protected Object invoke(Object arg, String argName, Class argType, String method) throws SOAPClientException {
		return invoke(arg, argName, argType, method, endpoint);
	}

	/**
	 * Calls the method at the given endpoint.
	 */
	protected Object invoke(Object arg, String argName, Class argType, String method, String endpoint)
			throws SOAPClientException {
		Call call = new Call();
		call.setSOAPMappingRegistry(registry);
		call.setTargetObjectURI(namespace);
		call.setMethodName(method);
		// Arguments and results use SOAP encoding with the beans mapped in the registry.
		call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
		Vector<Parameter> params = new Vector<>();
		// A null arg sends no parameter at all; calls without arguments rely on this.
		if (arg != null) {
			params.add(new Parameter(argName, argType, arg, null));
		}
		call.setParams(params);
		Response response;
		try {
			// The SOAPAction header is sent empty.
			response = call.invoke(new URL(endpoint), "");
		} catch (Exception e) {
			// Any failure here is wrapped with the method and the endpoint, a malformed URL
			// included.
			throw new SOAPClientException("SOAP call " + method + " to " + endpoint + " failed", e);
		}
		if (response.generatedFault()) {
			Fault fault = response.getFault();
			// A server fault has no cause; only its code and text are kept.
			throw new SOAPClientException(fault.getFaultCode() + ": " + fault.getFaultString(), null);
		}
		Parameter result = response.getReturnValue();
		// A call that returns nothing gives null.
		return result == null ? null : result.getValue();
	}

	/**
	 * Same as invoke, for a call that answers true or false.
	 */
	protected Boolean invokeForBoolean(Object arg, String argName, Class argType, String method) throws SOAPClientException {
		// A null result stays null. A result that is not a Boolean throws ClassCastException.
		return (Boolean) invoke(arg, argName, argType, method);
	}

	protected Boolean invokeForBoolean(Object arg, String argName, Class argType, String method, String endpoint)
			throws SOAPClientException {
		return (Boolean) invoke(arg, argName, argType, method, endpoint);
	}
}
