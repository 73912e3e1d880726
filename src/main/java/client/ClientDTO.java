package client;

import java.math.BigInteger;

/**
 * A client account (vbClient) with its balance (vbClientBalance) and IM keys (vbClientKeys).
 * totalLimit is what the account may still spend: balance plus credit limit.
 */
public class ClientDTO {
	long accountID;
	long parentAccountNo = -1;
	String customerID;
	int customerTypeID;
	/**
	 * Balance and totalLimit are read and written under this object's lock. setBalance leaves
	 * totalLimit unchanged, so whoever changes one must also set the other.
	 */
	private double balance;
	private double totalLimit;
	double creditLimit;
	String billingPassword;
	boolean authByPIN;
	int ivrCurrency;
	int maxConcurrentCallLimit;
	boolean videoEnabled;
	/**
	 * -1 until ClientRepository fills it from the account's row.
	 */
	long ratePlanID = -1;
	boolean blocked;

	public double packageBalance;
	// 0: a callback shows the PIN as caller ID instead of the ANI
	public int m_ANIAsCallBackCallerID;
	/**
	 * ClientRepository fills privateKey, publicKey, randomSeed, p and q from decimal strings and
	 * leaves qInv, dp and dq unset. All stay null when the account has no key row.
	 */
	public BigInteger privateKey, publicKey, randomSeed, p, q, qInv, dp, dq;
	public String publicKeyStr, seedStr;

	public long getAccountID() {
		return accountID;
	}

	public long getParentAccountNo() {
		return parentAccountNo;
	}

	public String getCustomerID() {
		return customerID;
	}

	public int getCustomerTypeID() {
		return customerTypeID;
	}

	public synchronized double getBalance() {
		return balance;
	}

	public synchronized void setBalance(double balance) {
		this.balance = balance;
	}

	public synchronized double getTotalLimit() {
		return totalLimit;
	}

	public synchronized void setTotalLimit(double totalLimit) {
		this.totalLimit = totalLimit;
	}

	public double getCreditLimit() {
		return creditLimit;
	}

	public String getBillingPassword() {
		return billingPassword;
	}

	public boolean getAuthByPIN() {
		return authByPIN;
	}

	public int getIVRCurrency() {
		return ivrCurrency;
	}

	public int getMaxConcurrentCallLimit() {
		return maxConcurrentCallLimit;
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public long getRatePlanID() {
		return ratePlanID;
	}
}
