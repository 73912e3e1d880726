package did;

/**
 * An access number (vbDIDOutgoing); didType 0 forwards to the numbers assigned to it, any other
 * type is a multi-call menu.
 */
public class DIDOutgoingDTO {
    public long didID;
    public String didNo;
    /**
     * Left unset, didType is 0 and so means forwarding.
     */
    public int didType;
    public long buyingRateID;
    public long addedBy;
    public int isAssigned;
}
