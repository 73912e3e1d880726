/*
 * Opens the listening socket and starts its own accept loop inside the constructor; if binding
 * fails, it only logs a fatal message and the thread is never started.
 */
package packetreceiver;

import java.net.ServerSocket;

import org.apache.log4j.Logger;

/**
 * Accepts SIP over TCP on the given port and hands each connection to its own
 * TCPMessageReceiver. It starts itself when constructed.
 */
public class TCPConnectionReceiver extends Thread
{
	private static Logger logger = Logger.getLogger(TCPConnectionReceiver.class);
	private ServerSocket serverSocket;
	private boolean running = true;

	public TCPConnectionReceiver(int port)
	{
		super("TCPConnectionReceiver");
		try
		{
			serverSocket = new ServerSocket(port);
			start();
			logger.debug("TCP connection receiver started at port:" + port);
		}
		catch (Exception e)
		{
			logger.fatal("Could not listen for TCP at port:" + port, e);
		}
	}

	public void run()
	{
		while (running)
		{
			try
			{
				new TCPMessageReceiver(serverSocket.accept()).start();
			}
			catch (Exception e)
			{
				// shutdown closes the socket to unblock accept, so the exception that follows is
				// treated as the end of the loop rather than logged as an error.
				if (serverSocket.isClosed())
					running = false;
				else
					logger.fatal("Error in accepting TCP connection:", e);
			}
		}
	}

	public void shutdown()
	{
		running = false;
		try
		{
			if (serverSocket != null)
				serverSocket.close();
		}
		catch (Exception e)
		{
		}
	}
}
