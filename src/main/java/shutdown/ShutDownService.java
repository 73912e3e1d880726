package shutdown;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import sun.misc.Signal;

/**
 * The operator's shutdown trigger: the TERM signal. Each registered listener's shutDown() runs to
 * completion on a thread of its own, in the order the listeners were added. No JVM shutdown hook
 * is used, because a listener may end the process with System.exit.
 */
public class ShutDownService
{
	static Logger logger = Logger.getLogger(ShutDownService.class);
	private static ShutDownService shutDownService = null;
	private final ArrayList<ShutDownListener> listeners = new ArrayList<ShutDownListener>();

	private ShutDownService()
	{
		// Installing this handler replaces the JVM's default TERM action, so the process ends only
		// if a listener ends it. Each TERM signal starts another full pass over the listeners.
		Signal.handle(new Signal("TERM"), signal -> new Thread(this::shutDownAll, "ShutDownService").start());
	}

	public static ShutDownService getInstance()
	{
		if (shutDownService == null)
			createInstance();
		return shutDownService;
	}

	private static synchronized void createInstance()
	{
		if (shutDownService == null)
			shutDownService = new ShutDownService();
	}

	public synchronized void addShutDownListener(ShutDownListener listener)
	{
		listeners.add(listener);
	}

	private void shutDownAll()
	{
		logger.info("Shutdown requested by the operator");
		ArrayList<ShutDownListener> copy;
		synchronized (this) {
			// Working on a copy lets listeners register during shutdown without breaking the loop.
			// Listeners added after this point are not called.
			copy = new ArrayList<ShutDownListener>(listeners);
		}
		for (ShutDownListener listener : copy) {
			try {
				listener.shutDown();
			} catch (Throwable t) {
				logger.fatal("Exception at shutdown", t);
			}
		}
	}
}
