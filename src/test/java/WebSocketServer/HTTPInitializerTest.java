/*
 * Starts a WebSocket server, connects the JDK HTTP client to it, sends one JSON frame and reads
 * the resulting request back from the shared end-to-end queue.
 */
package WebSocketServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import im.RequestDTO;
import io.netty.channel.EventLoopGroup;
import queuemanager.QueueManager;
import testsupport.WsClient;

/**
 * A WebSocket client on 127.0.0.1:15640 upgrades on the path and its JSON frames reach the
 * handler, which queues them by type.
 */
class HTTPInitializerTest
{
	@Test
	void framesReachTheHandler() throws Exception
	{
		EventLoopGroup group = WsClient.serve(15640);
		try {
			WebSocket client = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://127.0.0.1:15640" + HTTPInitializer.WEBSOCKET_PATH), new WebSocket.Listener() {
					}).get(10, TimeUnit.SECONDS);
			// The uid of the frame is what later shows up as fromUser of the queued RequestDTO.
			client.sendText("{\"type\":51,\"uid\":\"6500\"}", true).get(10, TimeUnit.SECONDS);
			RequestDTO request;
			// The queue is static and shared, so requests from other senders are skipped; poll
			// returns null after 10 s with nothing queued.
			do {
				request = QueueManager.websocketE2EMessageQueue.poll(10, TimeUnit.SECONDS);
			} while (request != null && !"6500".equals(request.fromUser));
			assertEquals(51, request.type);
		} finally {
			group.shutdownGracefully();
		}
	}
}
