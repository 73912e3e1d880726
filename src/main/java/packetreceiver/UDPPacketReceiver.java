/*
 * Main UDP receive thread. It parses each datagram into a SIPDTO and drops short packets and those
 * without a Call-ID. It can forward a copy to a remote signaling machine, then routes the message
 * to the IM, non-register or register queue. Register-bound messages must first pass an IP black
 * or white list check and a duplicate-subscription filter kept in subscriptionListTime. The loop
 * ends when shutdown closes the socket.
 */
package packetreceiver;

import com.zenratix.utils.RadiusConfigurationConstants;

import core.iTelSwitchApplication;

import factory.MessageFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import redundancy.HeartBeatConstant;

import security.BlackAndWhiteListIpRepository;
import security.BlackListRequestDTO;
import security.BlackListedCallTracker;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;

import util.MessageUtil;

public class UDPPacketReceiver extends Thread {
	private boolean running;
	public DatagramSocket socket = null;
	private Logger logger = Logger.getLogger(UDPPacketReceiver.class);
	public boolean dynamicKey = false;
	/**
	 * Backed by buffer, which is 4096 bytes, twice the 2048-byte receive array, leaving room for
	 * the appended source header line.
	 */
	DatagramPacket remoteSignalingSenderPacket = null;
	/**
	 * Reused to hold each 603 response built for a rejected IP.
	 */
	DatagramPacket sendPacket = null;
	byte[] buffer = null;
	int rejectioncount = 0;
	/**
	 * Maps a subscription's additional-to list text to the time it was first accepted; only this
	 * thread reads or writes it.
	 */
	HashMap<String, Long> subscriptionListTime = new HashMap<String, Long>();
	long lastClearTime = System.currentTimeMillis();

	public UDPPacketReceiver(DatagramSocket udpSocket) {
		running = true;
		socket = udpSocket;
		buffer = new byte[4096];
		remoteSignalingSenderPacket = new DatagramPacket(buffer, buffer.length);
		sendPacket = new DatagramPacket(new byte[4096], 4096);
		logger.debug("packet receiver started at port:"
				+ socket.getLocalPort());

	}

	public void run() {
		byte[] data = new byte[2048];
		DatagramPacket packet = new DatagramPacket(data, data.length);
		while (running) {
			try {
				socket.receive(packet);
				int length = packet.getLength();
				// Datagrams of 100 bytes or fewer are dropped without parsing.
				if (length <= 100) {
					continue;
				}

				SIPDTO sipDto = SIPDTO.getInstance();
				sipDto.init(data, length, packet.getAddress(), packet.getPort(),
						socket, null, dynamicKey);
				try {
					// A message with an empty Call-ID, or one whose Call-ID length cannot be read,
					// is logged and dropped.
					if (sipDto.m_HeaderCallId.m_Length <= 0) {
						logger.debug("found message with empty call id ignoring:"
								+ new String(sipDto.m_data));
						continue;
					}
				} catch (Exception ee) {
					logger.debug("Exception at checking call ID length for mssage :"
							+ new String(sipDto.m_data));
					continue;
				}

				if (!iTelSwitchApplication.allowMultiterminality) {
					sipDto.m_imeiNumber = null;
				}

				boolean fromValidIP = true;
				String fromIP = sipDto.m_IpAddress.getHostAddress();

				// redundancy: forward the packet to the remote signaling machine
				if (HeartBeatConstant.MY_STATUS == 1) {
					if (HeartBeatConstant.remoteSignalingIP != null && HeartBeatConstant.remoteSignalingPort > 0) {
						logger.debug("sending the packet to slave:");
						try {
							// The forwarded copy is the received bytes followed by one header line
							// with the original source IP and port. For example, a 600-byte packet
							// plus a 30-byte line gives packetLength 630.
							System.arraycopy(packet.getData(), 0, buffer, 0,
									packet.getLength());

							// append the original source ip and port to the packet
							String packetOrgSrcIPAndPort = DeclareHeaderValue.orgSrcIpAndPortStr
									+ sipDto.orgSrcIP
									+ ":"
									+ sipDto.orgSrcPort
									+ "\r\n";
							System.arraycopy(
									packetOrgSrcIPAndPort.getBytes(), 0,
									buffer, packet.getLength(),
									packetOrgSrcIPAndPort.length());
							int packetLength = length
									+ packetOrgSrcIPAndPort.getBytes().length;
							remoteSignalingSenderPacket.setData(buffer);
							remoteSignalingSenderPacket
									.setLength(packetLength);

							remoteSignalingSenderPacket
									.setAddress(HeartBeatConstant.remoteSignalingIPAddress);
							remoteSignalingSenderPacket
									.setPort(HeartBeatConstant.remoteSignalingPort);
							iTelSwitchApplication.sendSignalMessage(iTelSwitchApplication.orgSocket,
									remoteSignalingSenderPacket, null,
									(short) 3);
							logger.debug("Message sent to  backup server..");
						} catch (Exception ee) {
							// A failed forward is only logged, and the packet is still routed
							// locally below.
							logger.fatal("Exception at sending packet to slave server:"
									+ HeartBeatConstant.remoteSignalingIP
									+ " and port :" + HeartBeatConstant.remoteSignalingPort);
						}

					}

				}

				// invite/re-invite, subscribe, register, publish and update go to the register queue
				if (sipDto.m_Status.m_statusName != 0
						&& sipDto.m_Status.m_statusName != 6
						&& sipDto.m_Status.m_statusName != 4
						&& sipDto.m_Status.m_statusName != 5
						&& sipDto.m_Status.m_statusName != 10
						&& sipDto.m_Status.m_statusName != 11
						&& !MessageUtil.equals(
								DeclareHeaderValue.m_methodSubscribe, 0,
								DeclareHeaderValue.m_methodSubscribe.length,
								sipDto.m_data, sipDto.m_HeaderCseq.m_Method,
								sipDto.m_HeaderCseq.m_MethodLength)
						&& !MessageUtil
								.equals(DeclareHeaderValue.m_methodRegister, 0,
										DeclareHeaderValue.m_methodRegister.length,
										sipDto.m_data,
										sipDto.m_HeaderCseq.m_Method,
										sipDto.m_HeaderCseq.m_MethodLength)
						&& sipDto.m_Status.m_statusName != 7
						&& !MessageUtil
								.equals(DeclareHeaderValue.m_methodUpdate, 0,
										DeclareHeaderValue.m_methodUpdate.length,
										sipDto.m_data,
										sipDto.m_HeaderCseq.m_Method,
										sipDto.m_HeaderCseq.m_MethodLength)) {

					// Messages not bound for the register queue skip the IP and duplicate checks.
					// Status 12 or a CSeq method equal to m_methodMessage goes to the IM queue;
					// the rest go to the non-register queue with a push time.
					if (sipDto.m_Status.m_statusName == 12
							|| MessageUtil.equals(DeclareHeaderValue.m_methodMessage, 0,
									DeclareHeaderValue.m_methodMessage.length,
									sipDto.m_data,
									sipDto.m_HeaderCseq.m_Method,
									sipDto.m_HeaderCseq.m_MethodLength)) {

						QueueManager.m_IMMessageQueue.offer(sipDto);
					} else {
						sipDto.queuePushTime = System.currentTimeMillis();
						QueueManager.m_NonRegisterQueue.offer(sipDto);
					}
				} else {

					// A value of 2 rejects black-listed IPs, 1 accepts only white-listed IPs, and
					// any other value accepts every IP.
					if (RadiusConfigurationConstants.ipSecurityCheckValue == 2) {
						fromValidIP = !BlackAndWhiteListIpRepository
								.getInstance().isBlackListedIP(fromIP);

					} else if (RadiusConfigurationConstants.ipSecurityCheckValue == 1) {
						fromValidIP = BlackAndWhiteListIpRepository
								.getInstance().isWhiteListed(fromIP);
					}

					if (!fromValidIP) {
						logger.debug("Request from unAuthorized Ip:" + fromIP
								+ " ignoring it:");

						// A rejected request is recorded with its IP and From user for the
						// tracker. It is answered with a 603 through the socket it arrived on and
						// is never queued.
						BlackListRequestDTO ipdto = new BlackListRequestDTO();
						ipdto.ip = fromIP;
						ipdto.fromUser = new String(sipDto.m_data,
								sipDto.m_HeaderFrom.m_UserName,
								sipDto.m_HeaderFrom.m_UserNameLength);
						BlackListedCallTracker.getInstance().blackListedIPRequestQueue
								.offer(ipdto);

						MessageFactory.getInstance().createReponseMessage(
								sipDto, 603, sendPacket,
								null);
						iTelSwitchApplication.sendSignalMessage(
								sipDto.receiverSocket, sendPacket, null,
								(short) 2);
						continue;
					}

					boolean reject = false;
					if (sipDto.m_Status.m_statusName == 11) {

						// Only subscriptions whose To user is not "*" and that carry the
						// additional-to list header are deduplicated, keyed by that header's text.
						if (!MessageUtil.equals(sipDto.m_data,
								sipDto.m_HeaderTo.m_UserName,
								sipDto.m_HeaderTo.m_UserNameLength,
								MessageUtil.star, 0, 1)
								&& sipDto.m_HeaderXiTelSwitchPlusAdditionalToList != null) {
							String list = new String(
									sipDto.m_data,
									sipDto.m_HeaderXiTelSwitchPlusAdditionalToList.m_StartIndex,
									sipDto.m_HeaderXiTelSwitchPlusAdditionalToList.m_Length,
									"UTF-8");
							Long lastTime = subscriptionListTime.get(list);
							if (lastTime != null) {
								// The same list seen again before its entry is cleared is dropped;
								// for example, first seen at 0 s, a repeat at 10 s is dropped.
								reject = true;
							} else {
								subscriptionListTime.put(list,
										System.currentTimeMillis());
							}

						}
						if (reject && sipDto.m_Status.m_statusName == 11) {
							logger.debug("Rejecting duplicate subscribe message");
							continue;
						}
					}

					// Clearing runs only for messages that reach this point, because dropped
					// duplicates continue earlier. For example, an entry from 0 s is removed by
					// any register-bound message at 31 s, so a repeat at 40 s is accepted and
					// recorded again.
					if ((System.currentTimeMillis() - lastClearTime) >= 30000) {
						clearSubscriptionMap();
					}

					QueueManager.m_RegisterQueue.offer(sipDto);

				}

			} catch (Exception e) {
				// After shutdown the socket is closed or null, so the failed receive ends the
				// loop; any other error is logged and receiving continues.
				if (socket == null || socket.isClosed()) {
					running = false;
				} else {
					logger.fatal("Error in receiving UDP packet:", e);
				}
			}
		}
	}

	/**
	 * Removes entries at least 30000 ms old. Keys are collected first and removed after the scan,
	 * because removing from the map while iterating keySet would throw
	 * ConcurrentModificationException.
	 */
	private void clearSubscriptionMap() {

		try {
			Iterator<String> it = subscriptionListTime.keySet().iterator();
			long currentTime = System.currentTimeMillis();
			ArrayList<String> removeList = new ArrayList<String>();
			while (it.hasNext()) {
				String key = it.next();
				Long keepingTime = subscriptionListTime.get(key);
				if ((currentTime - keepingTime) >= 30000) {
					removeList.add(key);
				}

			}

			for (int i = 0; i < removeList.size(); i++) {
				subscriptionListTime.remove(removeList.get(i));
			}
		} catch (Exception e) {

		}

	}

	public void shutdown() {
		running = false;
		try {
			if (socket != null && !socket.isClosed()) {
				socket.close();
			}
		} catch (Exception e) {
		}
		// A null socket also stops run, since the next receive throws and the catch sees socket ==
		// null.
		socket = null;

	}

}
