/*
 * Sends JSON requests over plain TCP sockets to the signaling switches and to a single IM server.
 * To a switch, the request goes out as the bytes of its JSON text, and the reply comes back as one
 * Java-serialized JSONObject read through a stream that refuses classes outside a fixed list.
 * Addresses come from static fields of iTelSwitchApplication, which must be set before anything is
 * sent. Each call opens and closes its own sockets.
 */
package util;

import core.iTelSwitchApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SignalingCommunicator {

	public static String MESSAGETYPE_MERGE = "mergeCalls";
	public static String MESSAGETYPE_STOP_RTP = "stopRTP";
	public static String MESSAGETYPE_REGISTRATIONS_ = "registrations";
	static Logger logger = Logger.getLogger(SignalingCommunicator.class);
	JSONParser jsonParser = new JSONParser();

	/**
	 * Exact class names the reply stream may resolve. Superclasses are resolved too, so JSONObject
	 * and JSONArray need HashMap and ArrayList, and the boxed numbers need Number; any other class
	 * is rejected, even a subclass of a listed type.
	 */
	private static final Set<String> RESPONSE_CLASSES = new HashSet<String>(Arrays.asList(
			"org.json.simple.JSONObject", "org.json.simple.JSONArray",
			"java.util.HashMap", "java.util.LinkedHashMap", "java.util.ArrayList",
			"java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
			"java.lang.Short", "java.lang.Byte", "java.lang.Double", "java.lang.Float",
			"java.lang.Boolean", "java.lang.Character"));

	private static ObjectInputStream openResponseStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!RESPONSE_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in signaling response");
				}
				return super.resolveClass(desc);
			}
		};
	}

	@SuppressWarnings("resource")
	public static JSONObject sendMessageToSignaling(JSONObject request) {

		// With no switches configured this returns null, the same result as when every switch
		// fails.
		if (iTelSwitchApplication.callSwitchIps == null || iTelSwitchApplication.callSwitchIps.length == 0) {
			return null;
		}

		InetSocketAddress switchAddress = null;
		Socket sock = null;
		OutputStream outStream = null;
		ObjectInputStream inStream = null;
		String switchIP = null;
		JSONObject returnValue = null;

		{

			// Tries each switch in turn until one answers with status 200
			for (int i = 0; i < iTelSwitchApplication.callSwitchIps.length; i++) {

				switchAddress = iTelSwitchApplication.callSwitchIps[i];
				switchIP = switchAddress.getAddress().getHostAddress();
				logger.debug("sending request to signaling IP:" + switchIP);
				sock = new Socket();
				try {

					sock.connect(switchAddress);

					outStream = sock.getOutputStream();
					outStream.write(request.toString().getBytes());

					inStream = openResponseStream(sock.getInputStream());
					// Reads one object while the connection is still open, so the switch must
					// answer before closing.
					Object value = inStream.readObject();
					JSONObject valque = (JSONObject) value;

					logger.debug("Got Response value:" + valque);

					int status = -1;
					// A missing or non-200 status moves on to the next switch. A status stored as
					// a Long, or a reply that is not a JSONObject, throws ClassCastException,
					// which is logged and also moves on.
					Integer typeLong = (Integer) valque.get("sts");
					if (typeLong != null) {
						status = typeLong.intValue();
						if (status == 200) {
							returnValue = valque;
							break;
						}
					}

				} catch (Exception ee) {
					logger.fatal("Exception at sending request to signaling server:", ee);
					continue;
				} finally {
					// Runs on every attempt, including the break on success.
					if (sock != null && !sock.isClosed()) {
						try {
							sock.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}

		return returnValue;
	}

	/**
	 * Sends without reading a reply. Returns true once the bytes are written, and false when no IM
	 * address is set or sending throws.
	 */
	public static boolean sendMessageToIMServer(JSONObject request) {

		if (iTelSwitchApplication.imSwitchIPAddress == null) {
			return false;
		}

		String switchIP = iTelSwitchApplication.imSwitchIPAddress.getAddress().getHostAddress();
		logger.debug("sending request to IM signaling IP:" + switchIP);
		Socket sock = new Socket();
		try {
			sock.connect(iTelSwitchApplication.imSwitchIPAddress);
			OutputStream outStream = sock.getOutputStream();
			outStream.write(request.toString().getBytes());
			outStream.close();
		} catch (Exception ee) {
			logger.fatal("Exception at sending request to signaling server:", ee);
			return false;
		} finally {
			if (sock != null && !sock.isClosed()) {
				try {
					sock.close();
				} catch (Exception e) {
				}
			}
		}
		return true;

	}

}
