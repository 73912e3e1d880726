/*
 * Holds the state of one presence publication: publisher name and address, basic and IM status,
 * note, location, SIP dialog tags, call ID and entity tag, notify sequence, expiry, byte-saver
 * settings, IMEI and a receiving socket.
 */
package presence;

import core.ConfigurationConstants;

import java.net.DatagramSocket;
import java.net.InetAddress;

import util.ByteArray;

public class PublishInfoDTO {
    public static final byte STATUS_OPEN = 1;
    public static final byte STATUS_CLOSED = 2;
    public static final byte SUBSCRIPTION_STATUS_ACTIVE = 0;
    public static final byte SUBSCRIPTION_STATUS_PENDING = 1;
    public static final byte SUBSCRIPTION_STATUS_TIMEOUT = 2;
    public ByteArray m_PublishUserName;
    public InetAddress m_publishIP;
    public int m_publishPort;
    public byte[] m_note;
    public byte m_BasicStatus;
    public byte[] m_IMStatus;
    public byte[] m_Location;
    /**
     * The notify sequence starts at 1.
     */
    public int m_notifySeq = 1;
    public long publishExpirationTime;
    public byte[] sipEntityTag;
    public byte[] m_toTag;
    public byte[] m_fromTag;
    public byte[] m_callID;
    public boolean isByteSaver;
    public boolean isDynamicKey;
    /**
     * This assigns the shared ConfigurationConstants array itself, so writing into its elements
     * affects every DTO using the default.
     */
    public byte[] byteSaverSenderHeader = ConfigurationConstants.byteSaverHeader;
    public String imei;
    public boolean sendNonDeliveredMessage = true;
	public DatagramSocket receiverSocket;

    public PublishInfoDTO() {
        // The default status 1 equals STATUS_OPEN.
        this.m_BasicStatus = 1;
    }
}
