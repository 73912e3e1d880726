package shutdown;

/**
 * A part of the program that must be stopped when the operator shuts the switch down.
 */
public interface ShutDownListener
{
	/**
	 * Runs on the service's thread, after every listener added earlier has returned.
	 */
	public void shutDown();
}
