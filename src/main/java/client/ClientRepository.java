/*
 * Caches ClientDTO objects by account ID, built from vbClient left-joined with vbClientBalance and
 * vbClientKeys. The constructor also registers two small anonymous repositories under the balance
 * and keys table names; when either is reloaded, it runs an incremental reload of this repository,
 * so a change in a side table refreshes the joined rows. Existing DTOs are updated in place, so a
 * caller that holds a ClientDTO sees the new values after a reload; deleted clients are removed
 * from the map.
 */
package client;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.log4j.Logger;

import databasemanager.DatabaseManager;
import repository.Repository;
import repository.RepositoryManager;

/**
 * Client accounts by account ID: vbClient joined with the balance (vbClientBalance) and the IM keys
 * (vbClientKeys, latest row). A change in any of the three tables reloads the changed accounts.
 */
public class ClientRepository implements Repository {
	static Logger logger = Logger.getLogger(ClientRepository.class);
	private static ClientRepository clientRepository = null;
	private String t_Name = "vbClient";
	private HashMap<Long, ClientDTO> clientByAccountID = new HashMap<Long, ClientDTO>();

	private ClientRepository() {
		RepositoryManager.getInstance().addRepository(this);
		// Each helper ignores its reloadAll argument and always asks for an incremental reload,
		// because only the joined vbClient rows are cached.
		for (final String table : new String[] { "vbClientBalance", "vbClientKeys" }) {
			RepositoryManager.getInstance().addRepository(new Repository() {
				public void reload(boolean reloadAll) {
					ClientRepository.this.reload(false);
				}

				public String getTableName() {
					return table;
				}
			}, false);
		}
	}

	public static ClientRepository getInstance() {
		if (clientRepository == null)
			createInstance();
		return clientRepository;
	}

	private static synchronized void createInstance() {
		if (clientRepository == null)
			clientRepository = new ClientRepository();
	}

	public String getTableName() {
		return t_Name;
	}

	public synchronized void reload(boolean reloadAll) {
		String sql = "select clAccountID, clCustomerID, clCustomerType, clParentAccountID, clPassword, clAuthByPIN, clIVRCurrency,"
				+ " clMaxConcurrentCall, clVideoEnabled, clCreditLimit, clANIAsCallBackCallerID, clRatePlanID, clIsDeleted,"
				+ " cbBalance, cbPackageBalance, ckPrivateKey, ckPublicKey, ckRandomSeed, ckp, ckq, clBlocked"
				+ " from vbClient left join vbClientBalance on cbAccountID = clAccountID left join vbClientKeys on ckAccountID = clAccountID";
		if (reloadAll)
			sql += " where clIsDeleted = 0";
		else
			sql += " where clLastModificationTime >= ? or cbLastModificationTime >= ? or ckLastModificationTime >= ?";
		// An account with several vbClientKeys rows produces one joined row per key row; ordering
		// by ckLastModificationTime applies the newest key row last, so its values are the ones
		// kept.
		sql += " order by ckLastModificationTime";
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement(sql);
			if (!reloadAll)
				for (int i = 1; i <= 3; i++)
					ps.setLong(i, RepositoryManager.lastModifyTime);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				long accountID = rs.getLong(1);
				// Deleted clients leave the map; in a full reload they are already excluded by the
				// where clause.
				if (rs.getBoolean(13)) {
					clientByAccountID.remove(accountID);
					continue;
				}
				ClientDTO dto = clientByAccountID.get(accountID);
				if (dto == null) {
					dto = new ClientDTO();
					clientByAccountID.put(accountID, dto);
				}
				dto.accountID = accountID;
				dto.customerID = rs.getString(2);
				dto.customerTypeID = rs.getInt(3);
				dto.parentAccountNo = rs.getLong(4);
				dto.billingPassword = rs.getString(5);
				dto.authByPIN = rs.getBoolean(6);
				dto.ivrCurrency = rs.getInt(7);
				dto.maxConcurrentCallLimit = rs.getInt(8);
				dto.videoEnabled = rs.getBoolean(9);
				dto.creditLimit = rs.getDouble(10);
				dto.m_ANIAsCallBackCallerID = rs.getInt(11);
				dto.ratePlanID = rs.getLong(12);
				dto.setBalance(rs.getDouble(14));
				// totalLimit is recomputed from the fresh balance: a balance of 12.5 with a credit
				// limit of 20 gives 32.5. With no balance row the left join yields SQL NULL, which
				// getDouble reads as 0.
				dto.setTotalLimit(dto.getBalance() + dto.creditLimit);
				dto.packageBalance = rs.getDouble(15);
				dto.blocked = rs.getBoolean(21);
				// Keys are parsed only when a key row exists, otherwise the DTO keeps the keys it
				// already held. A non-numeric key string throws NumberFormatException, which ends
				// the reload at that row.
				if (rs.getString(16) != null) {
					dto.privateKey = new BigInteger(rs.getString(16));
					dto.publicKeyStr = rs.getString(17);
					dto.publicKey = new BigInteger(dto.publicKeyStr);
					dto.seedStr = rs.getString(18);
					dto.randomSeed = new BigInteger(dto.seedStr);
					dto.p = new BigInteger(rs.getString(19));
					dto.q = new BigInteger(rs.getString(20));
				}
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at loading clients", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public synchronized ClientDTO getClient(long accountID) {
		return clientByAccountID.get(accountID);
	}
}
