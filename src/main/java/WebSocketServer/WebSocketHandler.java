/*
 * Receives WebSocket frames from a Netty channel and passes text requests on to processing queues.
 * A text frame is parsed into a RequestDTO that carries the channel context, then routed by its
 * numeric type to the presence, end-to-end, IM or video call queue in QueueManager, where other
 * threads take it. Pings are answered with pongs. A close frame removes the user's entry from
 * QueueManager.contextByUsername before the channel is closed.
 */
package WebSocketServer;

import core.ConfigurationConstants;

import im.BuddyAndSubscriptionUpdater;
import im.RequestDTO;
import im.WSMsgProcessor;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.ReferenceCountUtil;

import java.util.Iterator;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

public class WebSocketHandler extends ChannelInboundHandlerAdapter {
	static Logger logger = Logger.getLogger(WebSocketHandler.class);
	/**
	 * Counts dropped type 2 requests so that the fatal log is written once per 1000 drops rather
	 * than once per drop; it is reset to 0 after each log.
	 */
	int rejectCount = 0;

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		try {
			if (msg instanceof WebSocketFrame) {

				if (msg instanceof BinaryWebSocketFrame) {
					// do nothing
				} else if (msg instanceof TextWebSocketFrame) {
					TextWebSocketFrame txt = (TextWebSocketFrame) msg;
					String data = new String(txt.text());
					try {
						RequestDTO dto = new RequestDTO();
						dto.ctx = ctx;
						// A parse failure thrown here is caught by the inner catch, so the frame
						// still reaches the release after the type checks.
						dto.init(data);
						if (ConfigurationConstants.debugWsMessage) {
							logger.debug("received message:" + data);
						}
						// The type range picks the queue: 0 to 50 presence, 51 to 99 end-to-end,
						// 100 to 199 IM, 200 to 299 video call. Anything else, negatives included,
						// is logged and dropped; for example, type 150 goes to
						// webSocketIMMessageQueue.
						if (dto.type >= 0 && dto.type <= 50) {

							if (ConfigurationConstants.rejectIMMessage && dto.type == 2) {

								// When the buddy and subscription updater already holds more than
								// 1000 entries, type 2 requests are dropped instead of queued.
								if (BuddyAndSubscriptionUpdater.m_BuddyAndSubscriptionUpdaterQueue.size() > 1000) {
									rejectCount++;
									if (rejectCount >= 1000) {
										logger.fatal("Ignoring subscribe   messages");
										rejectCount = 0;
									}
									// This return skips the release at the end of the method, so a
									// rejected frame is released here.
									ReferenceCountUtil.release(msg);
									return;
								}
							}
							QueueManager.webSocketPresenceMessageQueue.offer(dto);
						} else if (dto.type >= 51 && dto.type <= 99) {
							QueueManager.websocketE2EMessageQueue.offer(dto);
						}else if (dto.type >= 100 && dto.type <=199) {
							QueueManager.webSocketIMMessageQueue.offer(dto);
						}else if (dto.type >= 200 && dto.type <=299) {
							QueueManager.websocketVideoCallMessageQueue.offer(dto);
						} else {
							logger.debug("found invalid message ...ignoring the type:" + dto.type);
						}
					} catch (Exception parseException) {
						logger.debug("parseException: ", parseException);
					}
				} else if (msg instanceof PingWebSocketFrame) {
					ByteBuf binaryData = ((PingWebSocketFrame) msg).content();

					// The pong reuses the ping's content buffer, retained so that the release
					// below leaves it for the write.
					PongWebSocketFrame pong = new PongWebSocketFrame(binaryData.retain());
					ctx.writeAndFlush(pong);
				}else if(msg instanceof PongWebSocketFrame){
					//do nothing
				}else if (msg instanceof CloseWebSocketFrame) {
					logger.debug("closing connection");

					closeConnectionReq(ctx);
					ctx.close();
				} else {
					logger.debug("Unsupported WebSocketFrame");
				}

			}

			ReferenceCountUtil.release(msg);

		} catch (Exception ee) {
			logger.fatal("Exception at reading data from channel:", ee);
		}
	}

	public void closeConnectionReq(ChannelHandlerContext ctx) {

		// The entry is found by identity of its context value, because only the channel is at hand
		// at close time; the break stops at the first match, so one key per context is removed.
		Iterator<String> it = QueueManager.contextByUsername.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			ChannelHandlerContext ctxValue = QueueManager.contextByUsername.get(key);
			if (ctxValue == ctx) {
				QueueManager.contextByUsername.remove(key);
				// Keys have the form username;imei, so user1;42 gives username user1 and imei 42;
				// a key with no semicolon keeps the whole key as the username and leaves imei
				// null.
				String[] userAndImei = key.split(";");
				String username = key;
				String imei = null;
				if (userAndImei.length > 0) {
					username = userAndImei[0];
					if (userAndImei.length > 1)
						imei = userAndImei[1];
				}

				WSMsgProcessor.getInstance().handleUnPublish(username, imei);
				break;
			}
		}

	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.debug("closing the channel as exception occured", cause);
		ctx.close();
	}

}
