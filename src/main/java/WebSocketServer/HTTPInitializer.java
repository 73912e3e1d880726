/*
 * Builds the Netty pipeline for each accepted WebSocket channel. The constructor builds the TLS
 * context once, when isSSL is set, and every channel that initChannel sets up afterwards shares
 * it. Handlers are added in a fixed order: TLS when it is on, then the HTTP codec, the aggregator,
 * the upgrade and protocol handler, and last WebSocketHandler.
 */
package WebSocketServer;

import core.ConfigurationConstants;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.log4j.Logger;

import pridaNia.SSLKeyStore;

/**
 * The pipeline of a WebSocket client connection: TLS when ssl is on (the key and certificate chain
 * under jksAlias in the jksFileName key store), HTTP with the upgrade to WebSocket on WEBSOCKET_PATH,
 * then WebSocketHandler, which reads the frames (close frames included).
 */
public class HTTPInitializer extends ChannelInitializer<SocketChannel> {
	static Logger logger = Logger.getLogger(HTTPInitializer.class);
	public static final String WEBSOCKET_PATH = "/";
	/**
	 * Largest HTTP message, in bytes, that the aggregator will assemble (65536 is 64 KiB). A
	 * handshake request bigger than this never reaches the upgrade handler.
	 */
	private static final int MAX_CONTENT_LENGTH = 65536;
	/**
	 * Stays null when isSSL is off, which tells initChannel to leave TLS out.
	 */
	private SslContext sslContext;

	public HTTPInitializer() throws Exception {
		if (ConfigurationConstants.isSSL) {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			InputStream in = SSLKeyStore.asInputStream();
			try {
				keyStore.load(in, SSLKeyStore.getKeyStorePassword());
			} finally {
				// Closing the stream in finally releases it even when load throws, for example on
				// a wrong store password.
				in.close();
			}
			Certificate[] certificates = keyStore.getCertificateChain(ConfigurationConstants.jks_alias);
			// Copies the chain into an X509Certificate array, the type that
			// SslContextBuilder.forServer takes.
			X509Certificate[] chain = Arrays.copyOf(certificates, certificates.length, X509Certificate[].class);
			// The key is unlocked with the certificate password, which is separate from the key
			// store password used to load the store.
			sslContext = SslContextBuilder.forServer((PrivateKey) keyStore.getKey(ConfigurationConstants.jks_alias, SSLKeyStore.getCertificatePassword()), chain).build();
			logger.debug("WebSocket over TLS with key " + ConfigurationConstants.jks_alias);
		}
	}

	@Override
	protected void initChannel(SocketChannel ch) {
		ChannelPipeline pipeline = ch.pipeline();
		if (sslContext != null) {
			// TLS goes first so that every later handler sees decrypted bytes.
			pipeline.addLast(sslContext.newHandler(ch.alloc()));
		}
		pipeline.addLast(new HttpServerCodec());
		// Placed after the codec so that the upgrade handler gets each request as one full
		// message.
		pipeline.addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH));
		// With handleCloseFrames(false), close frames are passed on to WebSocketHandler instead of
		// being answered here.
		pipeline.addLast(new WebSocketServerProtocolHandler(WebSocketServerProtocolConfig.newBuilder().websocketPath(WEBSOCKET_PATH).handleCloseFrames(false).build()));
		pipeline.addLast(new WebSocketHandler());
	}
}
