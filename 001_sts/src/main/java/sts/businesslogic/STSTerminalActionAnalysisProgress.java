package sts.businesslogic;

/**
 * Callback the terminal uses to report the end of terminal action analysis, either for online
 * approval or for offline completion. The int passed in is the terminal's response.
 */
public interface STSTerminalActionAnalysisProgress
{
	public static final String VERSION =
		"STS Terminal Action Analysis Progress Interface 1.00 04/06/2008";

	/**
	 * Initialise the parent terminal object
	 * @param terminal the parent STSTerminal object
	 */
	public void setParent(STSTerminal terminal);

	/**
	 * Acquire the resources necessary to perform the required functions.
	 *
	 * @throws STSBusinessLogicException if an error
	 */
	public void open() throws STSBusinessLogicException;

	/**
	 * Close the resource and make them available to others as required.
	 *
	 * @throws STSBusinessLogicException
	 */
	public void close() throws STSBusinessLogicException;

	/**
	 * true if the UI has initiated the processing
	 * otherwise false
	 * @return the processing state
	 */
	public boolean getState();

	/**
	 * Online request for approval - called from terminal after actions have occured
	 */
	 public int terminalActionAnalysisComplete(int response);

	/**
	 * Offline call
	 */
	 public int offlineTerminalActionAnalysisComplete(int response);

}
