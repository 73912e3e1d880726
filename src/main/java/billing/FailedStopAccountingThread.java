package billing;

/**
 * Failed calls are written by FailedCDRCSVWriter, whose shutDown() returns only once its queue is
 * empty, so no failed-CDR thread is left for the shutdown to wait on and running stays false.
 */
public class FailedStopAccountingThread {
	/**
	 * Nothing in this class ever sets it to true.
	 */
	public static boolean running = false;
}
