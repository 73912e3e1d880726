package did;

/**
 * An access-number rate (vbDIDRate): rateType 2 is a flat cost per call, 3 a cost per minute.
 */
public class DidRateDTO {
    /**
     * Left unset, rateType is 0, which is neither per call nor per minute.
     */
    public int rateType;
    public double cost;
}
