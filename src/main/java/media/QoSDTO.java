/*
 * Plain data holder; fields prefixed org describe the originating leg and ter the terminating leg.
 */
package media;

/**
 * Voice quality statistics for both legs of a call.
 */
public class QoSDTO {
    public String callID;
    public double orgMOS, orgRFactor, orgJitterBufferDelay, orgPropagationDelay;
    public int orgCodecType;
    public double orgPacketLossPercentage;
    public int orgLowestSeq, orgHighestSeq;
    public long orgTotalPacketReceived;
    public int orgPtime;
    public String orgUserMediaIP;

    public double terMOS, terRFactor, terJitterBufferDelay, terPropagationDelay;
    public int terCodecType;
    public double terPacketLossPercentage;
    public int terLowestSeq, terHighestSeq;
    public long terTotalPacketReceived;
    public int terPtime;
    public String terUserMediaIP;
    /**
     * Set when the object is created, in milliseconds since the epoch, not when statistics are
     * filled in.
     */
    public long calculationTime = System.currentTimeMillis();

    /**
     * Starts false on every new object.
     */
    public boolean processed = false;
}
