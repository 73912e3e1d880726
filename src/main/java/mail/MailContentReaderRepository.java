/*
 * Keeps an in-memory map from alert ID to mail subject and body, filled from every row of
 * vbMailContent. The single instance registers itself with RepositoryManager when first created.
 * reload builds a fresh map and swaps it in only after all rows are read, so lookups see either
 * the old set or the new one, never a half-loaded map. Lookups and reload share the instance lock.
 */
package mail;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

/**
 * The mail templates (table vbMailContent) by alert id; 30 is the voicemail notification.
 */
public class MailContentReaderRepository implements Repository {
	static Logger logger = Logger.getLogger(MailContentReaderRepository.class);
	private static MailContentReaderRepository mailContentReaderRepository = null;
	private String tableName = "vbMailContent";
	private HashMap<Long, MailContentDTO> contentByAlertID = new HashMap<Long, MailContentDTO>();

	private MailContentReaderRepository() {
		RepositoryManager.getInstance().addRepository(this);
	}

	public static MailContentReaderRepository getInstance() {
		// Checked without the lock for speed; createInstance checks again under the lock, so two
		// racing callers still create only one instance.
		if (mailContentReaderRepository == null) {
			createInstance();
		}
		return mailContentReaderRepository;
	}

	private static synchronized void createInstance() {
		if (mailContentReaderRepository == null) {
			mailContentReaderRepository = new MailContentReaderRepository();
		}
	}

	public synchronized MailContentDTO getMailContentByAlertID(long alertID) {
		// Returns null when no row has this ID, or before the first successful reload.
		return contentByAlertID.get(alertID);
	}

	public synchronized void reload(boolean reloadAll) {
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			Statement stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery("select mcAlertID, mcSubject, mcContent from vbMailContent");
			HashMap<Long, MailContentDTO> contents = new HashMap<Long, MailContentDTO>();
			while (rs.next()) {
				MailContentDTO dto = new MailContentDTO();
				dto.mailSubject = rs.getString(2);
				dto.mailContent = rs.getString(3);
				// If two rows share an mcAlertID, the later row read replaces the earlier one.
				contents.put(rs.getLong(1), dto);
			}
			rs.close();
			stmt.close();
			// Reached only when every row was read; on an exception the previous map stays in use,
			// and the connection is still freed in finally.
			contentByAlertID = contents;
		} catch (Exception e) {
			logger.fatal("Exception at loading mail contents", e);
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public String getTableName() {
		return tableName;
	}
}
