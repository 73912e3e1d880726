package registrar;

import java.net.DatagramPacket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

import pin.PinDTO;

import presence.PublishInfoDTO;

import sipmessageparser.SIPDTO;

import util.ByteArray;

/**
 * Single background thread named "RegisterProcessor"; the concrete class is loaded by name in
 * createInstance and exposed through getInstance.
 */
public abstract class Registrar extends Thread {
	protected static Registrar reg = null;
	protected static Logger logger = Logger.getLogger(Registrar.class);
	protected boolean running;
	public byte[] sdpBuffer;

	protected Registrar() {
		super("RegisterProcessor");
	}

	public static Registrar getInstance() {
		if (reg == null) {
			createInstance();
		}

		return reg;
	}

	/**
	 * Tries once to load the class; if it cannot be loaded or created, the error is logged and
	 * null is returned.
	 */
	protected static synchronized Registrar createInstance() {
		if (reg == null) {
			while (true) {
				try {
					ClassLoader loader = new Classloader();
					Class registrarClass = loader.loadClass("registrar.RegistrarImplementation");
					// Needs a public no-argument constructor on the loaded class; the cast fails
					// if it does not extend Registrar, which is logged like any other load error.
					reg = (Registrar) registrarClass.newInstance();
					break;
				} catch (Throwable e) {
					logger.fatal("Could not create registrar.RegistrarImplementation", e);
					break;
				}
			}
		}
		return reg;
	}

	public abstract ConcurrentHashMap<ByteArray, ArrayList<RegistrationDTO>> getCurrentRegistrations();

	public abstract ArrayList<RegistrationDTO> getRegistrations(ByteArray userName);

	public abstract void cleanupExpiredRegistration();

	public abstract void cleanupExpiredPublish();

	public abstract DatagramPacket createResponseMessage(SIPDTO requestDTO, int statusCode, int cseqNumber,
			DatagramPacket packet, UserInfo userinfo, byte[] bBody, byte[] contact) throws UnknownHostException;

	public abstract PublishInfoDTO getPublishInfo(ByteArray userName, String callID);

	public abstract ArrayList<PublishInfoDTO> getPublishInfoList(ByteArray userName);

	public abstract void sendNotificationToOnlineBuddy(ByteArray userName, byte on_status, PinDTO pinDTO, long UserID,
			int remoteUserID);

	/**
	 * Only clears the flag; the run loop in the subclass must check it for the thread to stop.
	 */
	public void shutdown() {

		this.running = false;

	}
}
