package did;

/**
 * An access number assigned to a client (vbDIDOutgoingClient).
 */
public class DIDOutgoingClientDTO {
    /**
     * Public fields without checks; ids left unset are 0.
     */
    public long outgoingclienttableID;
    public long didID;
    public long clientID;
    public String assignedNumber;
    public int status;
    public long rateID;
}
