/*
 * Runs a thread that receives UDP datagrams from media servers on one configured local socket and
 * passes each to the subclass's processReceivedPacketFromMediaServer. When HeartBeatConstant marks
 * this node with status 1 and a remote media endpoint is configured, each received message also
 * gets the sender's IP added as an attribute and is forwarded there through send. The socket is
 * shared by receiving, sending and halt, and halt ends the loop by closing it. The single instance
 * is a subclass loaded by name in createInstance and handed out by getInstance.
 */
package media;

import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

import redundancy.HeartBeatConstant;

import util.MediaUtils;

public abstract class MediaMsgProcessor extends Thread {

    protected boolean running = false;
    protected static Logger logger = Logger.getLogger(MediaMsgProcessor.class);
    protected static MediaMsgProcessor m_mediaMsgProcessor;
    protected DatagramSocket socket;
    protected DatagramPacket sendPacket;
    protected byte[] sendPacketData;

    public MediaMsgProcessor() {
        super("MediaServerMessageProcessor");
        try {
            // A bind failure, such as a port already in use, is logged and ends the whole process
            // with exit status 0.
            socket = new DatagramSocket(iTelSwitchApplication.localMediaListenPort, iTelSwitchApplication.localMediaListenIP);  //NO SONAR only one object is created.
            sendPacketData = new byte[2048];
            sendPacket = new DatagramPacket(sendPacketData, sendPacketData.length); //NO SONAR only one object is created.

            logger.debug("Started Media Server Message Processor"
                    + " at Port:" + iTelSwitchApplication.localMediaListenPort
                    + " on IP:" + iTelSwitchApplication.localMediaListenIP);
        } catch (Exception ex) {
            logger.fatal("Failed to open socket for" + " Media Server Communicator", ex);
            System.exit(0);
        }
    }

    public void run() {
        running = true;
        // One buffer and packet serve every datagram, so the processor must finish with the data
        // before returning, because the next receive overwrites it.
        byte[] data = new byte[2048]; //NO SONAR only one object is created.
        DatagramPacket packet = new DatagramPacket(data, data.length); //NO SONAR only one object is created.

        while (running) {

            try {
                socket.receive(packet);
                processReceivedPacketFromMediaServer(data, packet.getLength(), packet.getAddress(), packet.getPort());

                if(HeartBeatConstant.MY_STATUS == 1 && HeartBeatConstant.remoteMediaListenPort>0 && HeartBeatConstant.remoteMediaListenIP != null) {
                    logger.debug("sending the packet to slave media listen ip and port:");
                    // Forwarding errors are caught here so a failed forward never stops the
                    // receive loop.
                    try {
                        // Append the sender's IP as an attribute before forwarding to the backup server.
                        int newLength = MediaUtils.addAttribute(200, packet.getAddress().getHostAddress(), data);
                        send(data, newLength, HeartBeatConstant.remoteMediaListenIPAddress, HeartBeatConstant.remoteMediaListenPort);
                        logger.debug("Media Message send to back up server");
                    }catch (Exception ee){
                        logger.fatal("Exception at sending packet to slave media listen ip and port" , ee);
                    }

                }

            } catch (Exception ex) {
                // halt closes the socket, which makes the blocked receive throw; finding the
                // socket null or closed, the loop stops instead of logging. Any other error is
                // logged and receiving continues.
                if (socket != null && !socket.isClosed()) {
                    logger.fatal("Exception in Media client while" + " Recieving Data", ex);
                } else {
                    running = false;
                }
            }
        }
    }

    public abstract void       processReceivedPacketFromMediaServer(byte data[], int dataLength, InetAddress ip, int port);

    public void halt() {
        // Clearing the flag before closing ensures the loop exits once receive fails on the closed
        // socket.
        running = false;
        try {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch (Exception ex) {
        }
        socket = null;
    }

    /**
     * Sends only when MY_STATUS is 1; otherwise the call does nothing. One packet and 2048-byte
     * buffer are reused for every send, and a length above 2048 makes arraycopy throw, which is
     * logged.
     */
    public void send(byte data[], int length, InetAddress mediaNodeIP, int Port) {
        if(HeartBeatConstant.MY_STATUS == 1) {
            try {
                System.arraycopy(data, 0, sendPacketData, 0, length);
                sendPacket.setAddress(mediaNodeIP);
                sendPacket.setPort(Port);
                sendPacket.setLength(length);
                socket.send(sendPacket);
            } catch (Exception x) {
                logger.fatal("Could not send data to Signaling Server ", x);
            }
        }
    }

    public static MediaMsgProcessor getInstance() {
        if (m_mediaMsgProcessor == null) {
            createInstance();
        }
        return m_mediaMsgProcessor;
    }

    protected static synchronized void createInstance() {
        if (m_mediaMsgProcessor != null) {
            return;
        }
        // A class that cannot be loaded or created is logged and the instance stays null.
        while (true) {
            try {
                ClassLoader loader = new Classloader();
                // The subclass is built through its no-argument constructor, which runs this
                // class's constructor and so opens the socket; the thread is not started here.
                Class MediaMessageClass = loader.loadClass("media.MediaMsgProcessorImpl");
                m_mediaMsgProcessor = (MediaMsgProcessor) MediaMessageClass.newInstance();
                return;
            } catch (Exception ex) {
                logger.fatal("Could not create media.MediaMsgProcessorImpl", ex);
                return;
            }
        }
    }
}
