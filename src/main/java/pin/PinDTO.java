/*
 * Plain record for one pin, filled and refreshed by PinRepository.reload.
 */
package pin;

public class PinDTO {
    public String pinNO;
    public String pinSerialNO;
    public long pinBatchID;    
    public long pinActivationTime;
    public long pinFirstUseTime;
    public long pinExpirationTime;
    public long pinLastRegistrationTime;
    /**
     * Starts at 0, so a newly created row differs from any nonzero database time and gets its
     * fields copied.
     */
    public long pinLastModificationTime = 0;
    public long pinAccountID;
    
    public boolean isDummy;
    public int lastRegSwitchID;
	public String onlineStatus;
	public String note;
	
	public static final int PIN_STATUS_ACTIVE = 1;
	public static final int PIN_STATUS_DISABLE = 2;
}
