/*
 * Records a pin's registration in the database on a background thread. Callers put a pin account
 * ID on pinAccountIDQueue, and the daemon thread started by the constructor takes IDs one at a
 * time. For each ID it updates the vbPin row with the registration time, first use and expiration,
 * the registering switch, and the latest IM status and note. It also writes a monthly registration
 * history row at most once a minute per account, and queues a presence action when the pin's last
 * registration time was 0.
 */
package billing;

import com.zenratix.utils.IPConvert;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import presence.PublishInfoDTO;

import registrar.BuddyAndSubscriptionUpdater;
import registrar.ImAndPresenceUtilDTO;
import registrar.Registrar;
import registrar.RegistrationDTO;

import util.ByteArray;
import util.TableExtensionProvider;

public class PinFirtUseTimeUpdater extends Thread {

	private static PinFirtUseTimeUpdater timeUpdater;

	volatile boolean running = false;

	static Logger logger = Logger.getLogger(PinFirtUseTimeUpdater.class);

	public LinkedBlockingQueue<Long> pinAccountIDQueue;
	/**
	 * Last history insert time per account ID; updatePinFirstUseAndExpirationTime reads and writes
	 * it on the worker thread to limit insertRegHistory to once per 60000 ms.
	 */
	HashMap<Long, Long> locationStoreTimeByID = null;

	public static PinFirtUseTimeUpdater getInstance() {
		if (timeUpdater == null) {
			createInstance();
		}
		return timeUpdater;
	}

	private static synchronized PinFirtUseTimeUpdater createInstance() {
		if (timeUpdater == null) {
			timeUpdater = new PinFirtUseTimeUpdater();
		}
		return timeUpdater;
	}

	/**
	 * Starting the thread here means that creating the instance is enough to begin consuming the
	 * queue; as a daemon it does not keep the JVM alive.
	 */
	public PinFirtUseTimeUpdater() {
		pinAccountIDQueue = new LinkedBlockingQueue<Long>();
		locationStoreTimeByID = new HashMap<Long, Long>();
		setDaemon(true);
		start();
	}

	/**
	 * Kept as a field so that the catch in run can log the ID being processed.
	 */
	Long pinAccountID = null;

	@Override
	public void run() {
		running = true;
		logger.debug("pin time updater started");
		while (running) {
			try {
				pinAccountID = pinAccountIDQueue.take();
				updatePinFirstUseAndExpirationTime(pinAccountID);
			} catch (InterruptedException ie) {
				// woken by shutdown
			} catch (Exception ee) {
				logger.fatal("Exception at updating pin expiration time for pin with account id:" + pinAccountID.longValue(), ee);
			}
		}
	}

	private void updatePinFirstUseAndExpirationTime(long accountID) {
		Connection cn = null;

		long pinLastRegistrationTime = 0;
		
	long currentTime = System.currentTimeMillis();
		

		PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(accountID);
		// Read before the update below overwrites the column, so the check at the end of the
		// method sees the value from before this registration.
		pinLastRegistrationTime = pinDTO.pinLastRegistrationTime;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			
			ByteArray user = new ByteArray(pinDTO.pinNO.getBytes());
			ArrayList<PublishInfoDTO> publishList = Registrar.getInstance().getPublishInfoList(user);
			String imStatus = "";
			String imNote = "";
			boolean updateStatusAndNote = false;
			if(publishList != null && publishList.size() > 0) {
				int size = publishList.size();
				// Only the last publish entry supplies the status and the note.
				PublishInfoDTO pubDTO = publishList.get(size-1);
				
				if(pubDTO.m_IMStatus != null) {
					imStatus = new String(pubDTO.m_IMStatus);
				}
				if(pubDTO.m_note != null) {
					imNote = new String(pubDTO.m_note);
				}
				updateStatusAndNote = true;
			}
			boolean updateRegInfo = true;
			
			ArrayList<RegistrationDTO> regList = Registrar.getInstance().getRegistrations(user);
			if(regList == null || regList.size() == 0) {
				updateRegInfo = false;
			}
			String sql = "update vbPin set pinLastRegistrationTime="+ currentTime +", pinLastModificationTime="+ currentTime;
					
			// A value of -1 marks a pin that was never used: the first use time is set, and the
			// stored expiration value is shifted by currentTime, so 86400000 becomes currentTime +
			// 86400000.
			if (pinDTO.pinFirstUseTime == -1) {
				sql += ",pinFirstUseTime="+ currentTime + ", pinExpirationTime=pinExpirationTime +"+ currentTime;
			}

			if (updateRegInfo) {
				sql += ",pinLastRegSwitchID=" + iTelSwitchApplication.sharedSecretID;
			}

			if(updateStatusAndNote) {
				// Status and note are the only bound parameters, so they are always indexes 1 and
				// 2 when present; every other value is concatenated into the SQL text.
				sql += ",onlineStatus=? ,note=?";
			}
			sql += " where pinAccountID=" + accountID;

			PreparedStatement ps = cn.prepareStatement(sql);
			if (updateStatusAndNote) {

				ps.setString(1, imStatus);
				ps.setString(2, imNote);
			}
			ps.executeUpdate();
			ps.close();

			// Stamps vbPin's row in vbSequencer with the same currentTime used for the pin update.
			String sequencerUpdatesql = "update vbSequencer set table_LastModificationTime="+ currentTime +" where table_name='vbPin'";
			ps = cn.prepareStatement(sequencerUpdatesql);
			ps.executeUpdate();
			ps.close();

		} catch (Exception ee) {
			logger.fatal("Exception at updating pin expiration and first use time", ee);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception e) {
				}
			}
		}

		Long lastLocationTime = locationStoreTimeByID.get(accountID);
		// History is written the first time an account is seen and then only after at least 60000
		// ms: with the last write at t, a registration at t+59999 is skipped and one at t+60000 is
		// written.
		if (lastLocationTime == null || (currentTime - lastLocationTime) >= 60000) {
			insertRegHistory(accountID, currentTime);
			locationStoreTimeByID.put(accountID, currentTime);
		}

		// With automatic notifications off, a pin whose last registration time was 0 before this
		// update gets action type 5 queued for its pin number.
		if (pinLastRegistrationTime == 0 && !ConfigurationConstants.sendAutomaticOnlineOfflineNotification) {
			ImAndPresenceUtilDTO dto = new ImAndPresenceUtilDTO();
			dto.srcUser = pinDTO.pinNO;
			dto.actionType = 5;
			BuddyAndSubscriptionUpdater.getInstance().addToQueue(dto);
		}

	}

	public void shutdown() {
		// The interrupt wakes a take() blocked on an empty queue.
		running = false;
		interrupt();
		
	}

	public void insertRegHistory(long accountID, long currentTime) {
		Connection cn = null;

		PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(accountID);
		try {

			RegistrationDTO regDTO = null;
			ArrayList<RegistrationDTO> registrationDTOList = Registrar.getInstance().getRegistrations(new ByteArray(pinDTO.pinNO.getBytes()));
			if (registrationDTOList != null && registrationDTOList.size() > 0) {
				regDTO = registrationDTOList.get(0);
			}
			// A history row needs a registration plus either both coordinates nonzero or the
			// insertRegHistoryWithoutLocation setting; only the first registration in the list is
			// used.
			if (regDTO != null && ((regDTO.latitude != 0 && regDTO.longitude != 0) || ConfigurationConstants.insertRegHistoryWithoutLocation)) {
				cn = DatabaseManager.getInstance().getConnection();
				long ipInLong = IPConvert.stringToLong(regDTO.originalSrcIP);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(currentTime);
				int year = calendar.get(Calendar.YEAR);
				// Calendar months start at 0, so 1 is added and the result is padded to two
				// digits: a time in March gives the table suffix year_03.
				int month = calendar.get(Calendar.MONTH) + 1;
				String extension = year + "_";
				if (month < 10) {
					extension += "0" + month;
				} else {
					extension += month;
				}
				String sql = "insert into vbRegistrationHistory_" + extension + "(rghID,rghClientID,rghTime,rghIP,rghPort,rghLatitude,rghLongitude) values(?,?,?,?,?,?,?)";

				PreparedStatement ps = cn.prepareStatement(sql);
				ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbRegistrationHistory"));
				ps.setLong(2, accountID);
				ps.setLong(3, currentTime);
				ps.setLong(4, ipInLong);
				ps.setInt(5, regDTO.orginalSrcPort);

				ps.setLong(6, regDTO.latitude);
				ps.setLong(7, regDTO.longitude);

				try {
					ps.executeUpdate();
				} catch (Exception ee) {
					// the monthly table may not exist yet; create it and retry
					Statement stmt = null;
					try {
						stmt = cn.createStatement();
						// The same statement is retried once, and only when the table was created;
						// the check table statement runs after the retried insert.
						boolean tableCreated = TableExtensionProvider.createTableIfDontExists("vbRegistrationHistory", extension, stmt);
						if (tableCreated) {
							logger.debug("table created:" + tableCreated);
							ps.executeUpdate();
							String checkSQL = "check table vbRegistrationHistory_" + extension;
							logger.debug(checkSQL);
							stmt.execute(checkSQL);
						} else {
							logger.fatal("Exception at inserting to registration history :", ee);
						}
					} catch (Exception eee) {

					} finally {
						if (stmt != null) {
							try {
								stmt.close();
							} catch (Exception E) {
							}
							;
						}
					}

				}
				ps.close();
			}
		} catch (Exception ee) {
			logger.fatal("Exception at inserting Registration History ", ee);
		} finally {
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ie) {
				}
			}
		}
	}
}
