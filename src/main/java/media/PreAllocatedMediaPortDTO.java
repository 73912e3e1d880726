/*
 * Holds RTP ports and IPs for both call legs ahead of use, each tagged with a generated dummy call
 * ID, and instances can be chained through next. init resets all per-call fields and draws a fresh
 * ID from a shared synchronized counter.
 */
package media;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

public class PreAllocatedMediaPortDTO {
    public static int DUMMY_CALL_ID_SEQUENCER = 0;                          //No sonar; UNIQUE 4 EVERY CALL
    public static byte[] dummyOrgDialerIP = "10.10.10.10".getBytes();
    public static int dummyOrgDialerPort = 10;

    public byte[] dummyCallID;
    public byte[] originalCallID;

    public int orgRTPAudioPort;
    public int terRTPAudioPort;
    public int orgRTPVideoPort;
    public int terRTPVideoPort;
    public byte[] orgRTPIP = new byte[4];
    public byte[] terRTPIP = new byte[4];

    public long portReceiveTime;
    public boolean retransmitCreat;
    public boolean retransmitStart;

    public byte[] data;

    public PreAllocatedMediaPortDTO next = null;


    public PreAllocatedMediaPortDTO() {
        init();
    }

    void init() {
        // -1 lies outside the 0 to 65535 port range, marking a port not yet assigned.
        terRTPAudioPort = -1;
        orgRTPAudioPort = -1;
        terRTPVideoPort = -1;
        orgRTPVideoPort = -1;
        dummyCallID = getNextDummyCallID().getBytes();
        originalCallID = null;
        portReceiveTime = 0;
        retransmitStart = false;
        retransmitCreat = false;

        data = null;
        // The IP arrays are zeroed in place rather than replaced.
        for (int i = 0; i < orgRTPIP.length; i++) {
            orgRTPIP[i] = terRTPIP[i] = 0;
        }
    }

    public static synchronized String getNextDummyCallID() {
        // The counter is static and shared by all instances; the second call ever yields an ID
        // ending in ":2", and past Integer.MAX_VALUE it wraps to negative.
        DUMMY_CALL_ID_SEQUENCER++;
        // Format  = ORIGINATING_IP:ORIGINATING_IP_PORT:DUMMY_CALL_ID_SEQUENCER ;
        return (ConfigurationConstants.orgBindIPStr + ":" + iTelSwitchApplication.orgPort + ":" + DUMMY_CALL_ID_SEQUENCER);
    }
}
