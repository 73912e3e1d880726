package billing;

/**
 * Money reserved for the running calls of one account (AuthProcessor.leaseAmountByAccountID).
 */
public class LeaseDTO {
	private double m_leaseAmount;

	/**
	 * All access is synchronized, so concurrent calls of one account cannot lose an update.
	 */
	public synchronized double getLeaseAmount() {
		return m_leaseAmount;
	}

	public synchronized void increaseLeaseAmount(double amount) {
		m_leaseAmount += amount;
	}

	public synchronized void decreaseLeaseAmount(double amount) {
		m_leaseAmount -= amount;
	}
}
