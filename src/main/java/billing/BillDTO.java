/*
 * Carries one call's rating result from BillGenerator: the terminating side is filled first
 * through the package-private fields, then the originating side through the setters. When a side's
 * missing flag is true, its rate ID stays -1, its code null and its seconds and amount 0.
 */
package billing;

/**
 * The rated bill of a call for both sides: destination code, rate, billed seconds and amount;
 * a side is "missing" when no rate was found for it.
 */
public class BillDTO {
	private String m_orgDestinationCode;
	/**
	 * Starts at -1 and stays there when no rate is set, so callers can tell an unrated side from
	 * any real rate ID.
	 */
	private long m_orgRateID = -1;
	private int m_originatingBillDuration;
	private double m_originatingBillAmount;
	private boolean m_originatingMissing;
	/**
	 * The terminating side has no setters, so BillGenerator writes these package-private fields
	 * directly.
	 */
	String m_terDestinationCode;
	long m_terRateID = -1;
	int m_terminatingBillDuration;
	double m_terminatingBillAmount;
	private boolean m_terminatingMissing;

	public String getOrgDestinationCode() {
		return m_orgDestinationCode;
	}

	public void setOrgDestinationCode(String orgDestinationCode) {
		m_orgDestinationCode = orgDestinationCode;
	}

	public long getOrgRateID() {
		return m_orgRateID;
	}

	public void setOrgRateID(long orgRateID) {
		m_orgRateID = orgRateID;
	}

	public void setOriginatingBill(int duration, double amount) {
		m_originatingBillDuration = duration;
		m_originatingBillAmount = amount;
	}

	public int getOriginatingBillDuration() {
		return m_originatingBillDuration;
	}

	public double getOriginatingBillAmount() {
		return m_originatingBillAmount;
	}

	public boolean isOriginatingMissing() {
		return m_originatingMissing;
	}

	public void SetOriginatingMissing(boolean missing) {
		m_originatingMissing = missing;
	}

	public String getTerDestinationCode() {
		return m_terDestinationCode;
	}

	public long getTerRateID() {
		return m_terRateID;
	}

	public int getTerminatingBillDuration() {
		return m_terminatingBillDuration;
	}

	public double getTerminatingBillAmount() {
		return m_terminatingBillAmount;
	}

	public boolean isTerminatingMissing() {
		return m_terminatingMissing;
	}

	public void SetTerminatingMissing(boolean missing) {
		m_terminatingMissing = missing;
	}
}
