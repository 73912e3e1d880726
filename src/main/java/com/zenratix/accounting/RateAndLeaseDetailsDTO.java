package com.zenratix.accounting;

/**
 * The rate and the money reserved and billed for one account of a call: index 0 of a call's list
 * is the originating client, further entries are its reseller parents (m_childAccountID set) and
 * forwarded legs.
 */
public class RateAndLeaseDetailsDTO {

	public long m_accountID;
	/**
	 * -1 on the originating client's own entry. On a reseller parent's entry it holds the child
	 * account that entry bills for.
	 */
	public long m_childAccountID = -1;
	public long m_rateID;
	public String m_DestCode;
	public int m_billedDuration;
	public double m_AggregateBilledAmount;
	public double m_LastLeaseAmount;
	public double overheadChargeAmount;
	public int overheadDuration;
	public String overheadChargeDesc;
	// pulse: the length of a billed "minute" in seconds
	public int minInSecond = 60;
	public long resellerCDRID = -1;
}
