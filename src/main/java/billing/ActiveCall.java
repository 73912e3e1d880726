package billing;

import com.zenratix.accounting.AccountingRequestDTO;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import redundancy.HeartBeatConstant;

/**
 * Keeps vbActiveCall, the table of running calls, from the accounting records that
 * SIPProcessorImpl.sendAccounting offers to activeCallDTO: a setup (3) adds the call, a start (1,
 * or 5 for a forwarded leg and its parent) sets its connect time, a route change (7) its route and
 * terminating client, a stop (2) removes the call with all its legs and a forward-leg stop (6) that
 * leg. The legs of a call share its session ID and are told apart by their called number.
 * getInstance() starts the thread; only the active node (MY_STATUS 1) writes.
 */
public class ActiveCall extends Thread {
	static Logger logger = Logger.getLogger(ActiveCall.class);
	static ActiveCall instance = null;
	public LinkedBlockingQueue<AccountingRequestDTO> activeCallDTO = new LinkedBlockingQueue<AccountingRequestDTO>();

	private ActiveCall() {
		super("ActiveCall");
		// Field initialisers run before this body, so the queue exists when run() starts taking;
		// creation is under the createInstance lock, so only one thread is started.
		start();
	}

	public static ActiveCall getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new ActiveCall();
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				AccountingRequestDTO accDTO = activeCallDTO.take();
				// On a node that is not active, records are taken and dropped, so the queue does
				// not grow; they are not replayed later.
				if (HeartBeatConstant.MY_STATUS == 1) {
					update(accDTO);
				}
			} catch (Exception e) {
				// A failing record is logged and skipped; the loop goes on with the next one.
				logger.fatal("Exception at updating active call", e);
			}
		}
	}

	private void update(AccountingRequestDTO accDTO) throws Exception {
		String sql;
		Object[] values;
		// legs are keyed by their called number; "null" when there is none
		String calledNumber = String.valueOf(accDTO.Called_Station_Id_In);
		switch (accDTO.Acct_Status_Type) {
			case 2:
				// Removes every leg of the session.
				sql = "delete from vbActiveCall where acSessionID = ?";
				values = new Object[] { accDTO.Acct_Session_Id };
				break;
			case 6:
				sql = "delete from vbActiveCall where acSessionID = ? and acCalledNumber = ?";
				values = new Object[] { accDTO.Acct_Session_Id, calledNumber };
				break;
			case 7:
				// Changes nothing when no row for the session exists yet.
				sql = "update vbActiveCall set acRouteID = ?, acTerClientAccountID = ? where acSessionID = ?";
				values = new Object[] { accDTO.routeID, accDTO.terClientAccountID, accDTO.Acct_Session_Id };
				break;
			default:
				// a start keeps what the setup wrote and adds what is known at connect
				sql = "insert into vbActiveCall(acSessionID, acCalledNumber, acUserName, acCallingStationID, acOrgIPAddress, acNasIPAddress, acTerIPAddress, acOrgClientAccountID, acTerClientAccountID, acRouteID, acOrgRateID, acOrgDestCode, acSetupTime, acConnectTime) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
						+ " on duplicate key update acTerIPAddress = values(acTerIPAddress), acTerClientAccountID = values(acTerClientAccountID), acRouteID = values(acRouteID), acConnectTime = values(acConnectTime)";
				// Every status other than 2, 6 and 7 comes here; with no earlier row the whole row
				// is inserted.
				values = new Object[] { accDTO.Acct_Session_Id, calledNumber, accDTO.User_Name, accDTO.Calling_Station_Id, accDTO.h323_remote_address, accDTO.nas_IP_Address,
						accDTO.terminating_IP_Address, accDTO.orgClientAccountID, accDTO.terClientAccountID, accDTO.routeID, accDTO.orgRateID, accDTO.orgDestCode,
						accDTO.h323_setup_time, accDTO.h323_connect_time };
		}
		// The connection is freed in finally even when prepare or execute fails.
		Connection cn = DatabaseManager.getInstance().getConnection();
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}
}
