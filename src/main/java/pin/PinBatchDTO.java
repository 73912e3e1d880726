/*
 * Holds one pin batch's settings as public fields with getters and setters, plus code constants
 * for expiration mode and pin type. PinBatchRepository.reload creates these objects and refreshes
 * them in place. It sets the ID, activation time, type, multi-call flag and allowed source IPs,
 * and leaves the other fields at their defaults.
 */
package pin;

import java.util.HashMap;

public class PinBatchDTO {
    public long m_pinExpirationTypeSpecifiedBy;
    public long m_activationTime;
    public long m_pinType;
    public long m_pinExpirationTime;
    public long m_pinStatus;
    public long m_ID;
    public long m_parentAccountID;
    /**
     * Set from pbAllowMultiCall, and true only when that column is 1.
     */
    public boolean m_multiCallAllow;
    public static final int EXPIRATION_TYPE_BY_DATE = 1;
    public static final int EXPIRATION_TYPE_BY_DAYS_AFTER_FIRST_USE = 2;
    public static final String DEFAULT_GATEWAY = "0.0.0.0";
	public static final int PIN_TYPE_RECHARGEABLE = 1;
	public static final int PIN_TYPE_ONETIME = 2;
	
	/**
	 * Each source IP is stored as both key and value. Null means no restriction, so
	 * PinBatchRepository.isIpAllowed accepts any address.
	 */
	public HashMap<String, String> allowedIPMap = null;


    public PinBatchDTO()
    {
        
    }    

	public long getpinBatchID() {
		return m_ID;
	}
	public void setpinBatchID(long p_pbID) {
		this.m_ID = p_pbID;
	}

	public long getActivationTime() {
		return m_activationTime;
	}
	public void setActivationTime(long p_activationTime) {
		this.m_activationTime = p_activationTime;
	}

	public long getPinType() {
		return m_pinType;
	}
	public void setPinType(long p_pinType) {
		this.m_pinType = p_pinType;
	}
	public long getPinExpirationTime() {
		return m_pinExpirationTime;
	}
	public void setPinExpirationTime(long p_pinExpirationTime) {
		this.m_pinExpirationTime = p_pinExpirationTime;
	}
	public long getPinStatus() {
		return m_pinStatus;
	}
	public void setPinStatus(long p_pinStatus) {
		this.m_pinStatus = p_pinStatus;
	}
	public long getParentAccountID() {
		return m_parentAccountID;
	}
	public void setParentAccountID(long p_pinRole) {
		this.m_parentAccountID = p_pinRole;
	}

	public long getPinExpirationTypeSpecifiedBy() {
		return m_pinExpirationTypeSpecifiedBy;
	}
	public void setPinExpirationTypeSpecifiedBy(long p_pinExpirationTypeSpecifiedBy) {
		this.m_pinExpirationTypeSpecifiedBy = p_pinExpirationTypeSpecifiedBy;
	}
}
