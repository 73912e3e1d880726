/*
 * Maps user names, both pin numbers and caller IDs, to push notification URLs from
 * vbPushNotificationURL. The single instance registers with RepositoryManager on creation. reload
 * fills the map and drops names PinRepository cannot resolve, and updatePushNotificationURL writes
 * to it directly. getPushNotificationURLByUser falls back from the given name to the account's pin
 * number and then its caller IDs.
 */
package presence;

import client.CallerIDRepository;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import repository.Repository;
import repository.RepositoryManager;

public class PushNotificationRepository implements Repository {

	Logger logger = Logger.getLogger(PushNotificationRepository.class);

	static PushNotificationRepository pushNotificationURLRepository = null;

	private String t_Name = "vbPushNotificationURL";

	/**
	 * A concurrent map lets the unsynchronized reload and update run alongside the synchronized
	 * lookup.
	 */
	ConcurrentHashMap<String, String> pushURLByUser;

	private PushNotificationRepository() {

		pushURLByUser = new ConcurrentHashMap<String, String>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static PushNotificationRepository getInstance() {
		if (pushNotificationURLRepository == null) {
			createPushURLRepository();
		}
		return pushNotificationURLRepository;
	}

	private static synchronized void createPushURLRepository() {
		if (pushNotificationURLRepository == null) {
			pushNotificationURLRepository = new PushNotificationRepository();
		}
	}

	@Override
	public String getTableName() {
		return t_Name;
	}

	@Override
	public void reload(boolean realoadAll) {

		String sql = "select pnUserName,pnURL from   vbPushNotificationURL";

		if (realoadAll == false) {
			sql += " where pnLastModificationTime >= " + RepositoryManager.lastModifyTime;
		}

		Connection cn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String pinNo = rs.getString(1);
				PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(pinNo);
				// A URL is kept only for names that resolve to a pin, so stale entries for removed
				// pins are evicted here.
				if (pinDTO == null) {
					pushURLByUser.remove(pinNo);
					continue;
				}
				pushURLByUser.put(pinNo, rs.getString(2));
			}
			rs.close();

		} catch (Exception ee) {
			logger.fatal("Exception at loading Profile Picture Repository", ee);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {

				}
			}
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception e) {
				}
			}
		}

	}

	public synchronized String getPushNotificationURLByUser(String username) {
		String url = pushURLByUser.get(username);
		// Example: "u" has no URL and resolves to a pin numbered "123". The URL of "123" is
		// returned if it is non-empty; otherwise the account's other caller IDs are tried in list
		// order, and the first non-empty URL wins.
		if (url == null || url.isEmpty()) {
			PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(username);
			// When the name is already the pin number, ignoring case, that lookup has been done,
			// so it is skipped.
			if ((pinDTO != null) && (pinDTO.pinNO.equalsIgnoreCase(username) == false)) {
				url = pushURLByUser.get(pinDTO.pinNO);
				if (url != null && url.length() > 0) {
					return url;
				}
			}

			// A name that does not resolve to a pin gets no caller-ID fallback.
			ArrayList<String> callerIDList = pinDTO == null ? null : CallerIDRepository.getInstance().getCallerIDList(pinDTO.pinAccountID);

			if (callerIDList != null && callerIDList.size() > 0) {
				for (int i = 0; i < callerIDList.size(); i++) {
					String callerID = callerIDList.get(i);
					if (callerID.equals(username)) {
						continue;
					}
					url = pushURLByUser.get(callerID);
					if (url != null && url.isEmpty() == false) {
						return url;
					}
				}
			}
		}
		// When no fallback succeeds, this returns null or an empty string.
		return url;
	}

	/**
	 * This changes only the in-memory map; a later reload row for the same name replaces it.
	 */
	public void updatePushNotificationURL(String userName, String pushNotificationURL) {
		pushURLByUser.put(userName, pushNotificationURL);
	}
}
