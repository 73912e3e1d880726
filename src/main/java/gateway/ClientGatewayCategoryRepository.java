/*
 * Maps each client gateway's IP address to its account and type. reload loads the map from vbGtway
 * and getClientGtwayTypeDTOByGatewayIP reads it; both are synchronized on the instance.
 */
package gateway;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;
import repository.Repository;
import repository.RepositoryManager;

/**
 * Client gateways by IP address (vbGtway).
 */
public class ClientGatewayCategoryRepository implements Repository {
	static Logger logger = Logger.getLogger(ClientGatewayCategoryRepository.class);
	private static ClientGatewayCategoryRepository clientGatewayCategoryRepository = null;
	private String t_Name = "vbGtway";
	/**
	 * The IP each gateway row was last stored under, so a row whose IP changes leaves no entry at
	 * the old IP.
	 */
	private HashMap<Long, String> ipByGatewayID = new HashMap<Long, String>();
	/**
	 * An unknown IP gives null from the lookup below.
	 */
	private HashMap<String, ClientGatewayDTO> gatewayByIP = new HashMap<String, ClientGatewayDTO>();

	private ClientGatewayCategoryRepository() {
		RepositoryManager.getInstance().addRepository(this);
	}

	public static ClientGatewayCategoryRepository getInstance() {
		if (clientGatewayCategoryRepository == null)
			createInstance();
		return clientGatewayCategoryRepository;
	}

	private static synchronized void createInstance() {
		if (clientGatewayCategoryRepository == null)
			clientGatewayCategoryRepository = new ClientGatewayCategoryRepository();
	}

	public String getTableName() {
		return t_Name;
	}

	public synchronized void reload(boolean reloadAll) {
		String sql = "select gtID, gtIP, gtType, gtIsDeleted, gtAccountID from vbGtway where "
				+ (reloadAll ? "gtIsDeleted = 0" : "gtLastModificationTime >= ?");
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement(sql);
			if (!reloadAll)
				ps.setLong(1, RepositoryManager.lastModifyTime);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String oldIP = ipByGatewayID.remove(rs.getLong(1));
				if (oldIP != null)
					gatewayByIP.remove(oldIP);
				// A deleted row stops here, after its old IP entry is gone.
				if (rs.getBoolean(4))
					continue;
				ClientGatewayDTO dto = new ClientGatewayDTO();
				dto.m_gatewayType = rs.getInt(3);
				dto.m_clientAccountID = rs.getLong(5);
				ipByGatewayID.put(rs.getLong(1), rs.getString(2));
				// A fresh DTO per row replaces any earlier one stored for that IP.
				gatewayByIP.put(rs.getString(2), dto);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			// On failure, rows already read stay applied, and the connection is freed in finally.
			logger.fatal("Exception at loading gateways", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public synchronized ClientGatewayDTO getClientGtwayTypeDTOByGatewayIP(String ip) {
		return gatewayByIP.get(ip);
	}
}
