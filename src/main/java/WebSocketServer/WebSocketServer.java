/*
 * Starts the message processors and a Netty WebSocket listener on
 * ConfigurationConstants.websocketListenPort, held as a lazily created singleton. getInstance
 * builds the server on first use. The constructor starts four processors before it binds the port.
 * shutdown stops two of them, releases both event loop groups and then waits for the bound channel
 * to close.
 */
package WebSocketServer;

import conf.VideoCallMsg;

import core.ConfigurationConstants;

import im.IMProcessor;
import im.WSMsgProcessor;
import im.e2e.E2ESessionHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import org.apache.log4j.Logger;

public class WebSocketServer {
	static Logger logger = Logger.getLogger(WebSocketServer.class);
	static public EventLoopGroup bossGroup;
	static public EventLoopGroup workerGroup;
	public Channel channel;

	/**
	 * getInstance checks without the lock and createWebSocketServer checks again under it, so
	 * concurrent first calls build one server; if the constructor throws, instance stays null and
	 * a later call tries again.
	 */
	static WebSocketServer instance = null;
	public static WebSocketServer getInstance() {
		if (instance == null) {
			createWebSocketServer();
		}
		return instance;
	}
	private static synchronized void createWebSocketServer() {
		if(instance == null) {
			instance = new WebSocketServer();
		}
	}
	
	/**
	 * Constructing the server starts the IM, WS message, end-to-end key and video call processors first, then
	 * binds the port. A bind failure is logged, the event loop groups are released and the constructor throws.
	 */
	public  WebSocketServer() {
		logger.debug("Starting the Websocket server at port:" + ConfigurationConstants.websocketListenPort);
		IMProcessor.getInstance().start();
		WSMsgProcessor.getInstance().start();
		E2ESessionHandler.getInstance().start();
		VideoCallMsg.getInstance().start();
		// Configure the server.
		bossGroup = new NioEventLoopGroup(1);
		// The boss group has a single thread that accepts connections; this worker group, with
		// Netty's default thread count, serves the accepted channels, each of which is set up by
		// HTTPInitializer.
		workerGroup = new NioEventLoopGroup();
		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).handler(new LoggingHandler(LogLevel.DEBUG)).childHandler(new HTTPInitializer());

			// sync blocks until the bind finishes and rethrows a bind error into the catch.
			channel = b.bind(ConfigurationConstants.websocketListenPort).sync().channel();
			logger.debug("web socket server created successfully at: " + ConfigurationConstants.websocketListenPort);
		} catch (Exception e) {
			logger.error("Failed to bind the Websocket server at port:" + ConfigurationConstants.websocketListenPort, e);
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
			throw new IllegalStateException("Websocket server could not bind port " + ConfigurationConstants.websocketListenPort, e);
		}
	}
	public void shutdown() {
		try {
			WSMsgProcessor.getInstance().shutdown();
			VideoCallMsg.getInstance().shutdown();
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
			// Waits until the listening channel's close completes; any exception along the way is
			// only logged at debug level.
			channel.closeFuture().sync();
			logger.debug("Websocket Shut down successful");
		} catch (Exception e) {
			logger.debug("Shutdown unsuccessful");
		}
	}
}
