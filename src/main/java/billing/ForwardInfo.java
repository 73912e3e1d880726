package billing;

/**
 * One forwarding hop of a call (Dialog.m_Forwards): srcUser forwarded the call to forwardedNumber,
 * and the leg is billed to srcUser's account forwardClientAccountID.
 */
public class ForwardInfo {
	/**
	 * -1 until the account of the forwarding user is known.
	 */
	public long forwardClientAccountID = -1;
	public String forwardedNumber;
	public String srcUser;
}
