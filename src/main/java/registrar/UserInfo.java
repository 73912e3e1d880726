package registrar;

public class UserInfo
{
	public String m_UserPassword;
	public double m_CreditLimit;
	public double m_Balance;
	public String m_currency;
	/**
	 * False when the account's concurrent call limit is 0 or 1.
	 */
	public boolean m_multipleRegitration; // whether multiple concurrent registrations are allowed
	public long m_accountID=-1;
	
}
