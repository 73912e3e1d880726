package gateway;

/**
 * A client's gateway (vbGtway): its account, and its category m_gatewayType (1 and 5 are
 * BDIX/ICX gateways).
 */
public class ClientGatewayDTO {
	/**
	 * gtAccountID of the gateway's vbGtway row.
	 */
	public long m_clientAccountID;
	public int m_gatewayType;
}
