/*
 * Caches registrar addresses from the vbRegistrar table in a lazily created singleton. The
 * constructor loads the list at once. Each synchronized lookup reloads it when the cache is older
 * than about an hour. A reload builds a new list and swaps it in, so a list already handed out
 * never changes afterwards.
 */
package util;

import databasemanager.DatabaseManager;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SignalingIPRepository {
	private static SignalingIPRepository instance = null;
	private static Logger logger = Logger.getLogger(SignalingIPRepository.class);

	private long loadingTime;

	/**
	 * One hour plus up to a second of random spread, fixed once per class load.
	 */
	private static long REFRESH_INTERVAL = 3600000 + (int) (Math.random() * 1000.00);

	private ArrayList<InetSocketAddress> switchAddresses;
	
	ArrayList<String> ipPortList = new ArrayList<String>();

	private SignalingIPRepository() {
		forceReload();
	}

	public static SignalingIPRepository getInstance() {
		if (instance == null) {
			createDestinationRepository();
		}
		return instance;
	}

	private static synchronized void createDestinationRepository() {
		if (instance == null) {
			instance = new SignalingIPRepository();
		}
	}

	private void reload() {
		String sql = "select regIP, regPort from vbRegistrar";
		ArrayList<InetSocketAddress> data = new ArrayList<InetSocketAddress>();
		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			ipPortList.clear();
			while (resultSet.next()) {
				String ip = resultSet.getString("regIP");
				int port = resultSet.getInt("regPort");
				InetSocketAddress address = new InetSocketAddress(ip, port);
				data.add(address);
			}

			resultSet.close();
		} catch (Exception ex) {
			logger.fatal("Error while getting switch addresses.", ex);
			// Once a list exists, a failed reload keeps it rather than a partial one.
			if (switchAddresses != null) {
				return;
			}
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			if (connection != null) {
				try {
					DatabaseManager.getInstance().freeConnection(connection);
				} catch (Exception e) {
				}
			}
		}
		// The new list replaces the old one when the query succeeds. If the first query fails, it
		// holds only the rows read before the failure, possibly none.
		switchAddresses = data;
	}

	public synchronized void forceReload() {
		// The time is set before querying, so even a failed load waits a full interval before the
		// next automatic reload.
		loadingTime = System.currentTimeMillis();
		reload();
	}

	public synchronized ArrayList<InetSocketAddress> getSwitchAddresses() {
		checkForReload();
		return switchAddresses;
	}

	private void checkForReload() {
		long currentTime = System.currentTimeMillis();
		if (currentTime - loadingTime > REFRESH_INTERVAL) {
			loadingTime = currentTime;
			reload();
		}
	}

	/**
	 * True when any stored address differs from the given IP and port. With [A:5060, B:5060] and
	 * A:5060, the B entry gives true; with only A:5060, or an empty list, the result is false.
	 */
	public synchronized boolean needToSendToOtherServer(String ip, int port) {
		checkForReload();
		boolean needToSend = false;
		for (int i = 0; i < switchAddresses.size(); i++) {
			if ((switchAddresses.get(i).getPort() != port) || !switchAddresses.get(i).getAddress().getHostAddress().equals(ip)) {
				needToSend = true;
			}
		}

		return needToSend;
	}

}
