/*
 * Carries one accounting record of a call as public fields, from the RADIUS-style attributes to
 * the billing results. Account, rate, route and package IDs start at -1 to mean not set. clone
 * gives a shallow copy, so the copy shares rateAndLeaseDTOList with the source, and changing that
 * list in place affects both records.
 */
package com.zenratix.accounting;

import java.util.ArrayList;

/**
 * One accounting record of a call (RADIUS accounting style): setup, start, stop, forward legs and
 * route updates, as SIPProcessorImpl.sendAccounting builds them for the CDR writers and ActiveCall.
 */
public class AccountingRequestDTO implements Cloneable {

	public int Acct_Status_Type;
	public String Acct_Session_Id;
	public long Acct_Session_Time;
	public long Acct_Delay_Time;
	public String User_Name;
	public String Calling_Station_Id;
	public String Called_Station_Id_In;
	public String Called_Station_Id_Out;
	public String Access_Number;
	public long h323_setup_time;
	public long h323_connect_time;
	public long h323_disconnect_time;
	public String h323_disconnect_cause;
	public String h323_remote_address;
	public String nas_IP_Address;
	public String terminating_IP_Address;
	public long orgClientAccountID = -1;
	public long terClientAccountID = -1;
	public long accountingRequestID = -1;
	public String incomingPrefix;
	public String terPrefix;
	public String terDestCode;
	public long routeID = -1;
	public long terRateID = -1;
	public long accessNumberBuyingRateId = -1;
	public long accessNumberSellingRateId = -1;
	public long clientPackageID = -1;
	public long clientPackageHistoryID = -1;
	public int callType;
	public int orgPort;
	public int terminatingPort;
	public int orgSrcPort;
	public long orginalSrcIP;
	public long orgMediaIP;
	public long terMediaIP;
	public boolean isProxyCall;
	public boolean forwardedCallByRoute;
	public int overheadDuration;
	public double overheadBillingAmount;
	public String overheadChargeDesc;
	/**
	 * Index 0 is the originating client, and later entries are its reseller parents and forwarded
	 * legs, as RateAndLeaseDetailsDTO describes.
	 */
	public ArrayList<RateAndLeaseDetailsDTO> rateAndLeaseDTOList;
	public String uniqueCheckingStr;
	public String Src_Codec;
	public String Dst_Codec;
	public long orgRateID = -1;
	public String orgDestCode;
	public double orgBilledAmount;
	public int orgBilledDuration;
	public String callID;
	public String Identifier;
	public String h323_original_setup_time;
	public String Tenor_NAS_Port;

	public AccountingRequestDTO clone() {
		try {
			// Object.clone copies every field one by one; it cannot throw here because the class
			// implements Cloneable, so reaching the catch is treated as an AssertionError.
			return (AccountingRequestDTO) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
