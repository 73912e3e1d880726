/*
 * Reads and writes voicemail rows through private helpers: mail returns one message row or null,
 * number returns one count or flag, update runs a write plus the vbSequencer stamp, and prepare
 * binds the parameters in order. Each public browse method adds a condition to mail's fixed select
 * of the receiver's non-deleted rows, and limit 1 picks the single nearest message. mail, number,
 * update and checkPin each take their own connection and return it in finally. After logging, they
 * turn failures into null, 0 or false.
 */
package voicemail;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * Database access of the voicemail service: mailbox settings in vbVmUser, messages in vbVmInbox.
 * A message is unread until it is played (viReadTime set), then saved; deleted messages keep
 * their row with viIsDeleted=1. Messages are browsed in arrival (viID) order; a current id of 0
 * starts from the first one. Writers stamp the row and mark the table changed in vbSequencer, so
 * the repositories reload it.
 */
public class VoiceMailDAO {
	private static Logger logger = Logger.getLogger(VoiceMailDAO.class);
	/**
	 * Unread means there is no read time, stored either as null or as 0; SAVED is its complement,
	 * the rows with a positive read time.
	 */
	private static final String UNREAD = " and (viReadTime is null or viReadTime=0)";
	private static final String SAVED = " and viReadTime>0";

	public boolean checkAccountStatus(long accountID) {
		// A missing mailbox row and a failed query both read as 0 from number, so both count as
		// inactive.
		return number("select vuStatus from vbVmUser where vuAccountID=?", accountID) == 1;
	}

	public int getUnreadMessageCount(long accountID) {
		return (int) number("select count(*) from vbVmInbox where viReceiver=? and viIsDeleted=0" + UNREAD, accountID);
	}

	public int getSavedMsgCount(long accountID) {
		return (int) number("select count(*) from vbVmInbox where viReceiver=? and viIsDeleted=0" + SAVED, accountID);
	}

	public VmMailboxDTO getUnreadMsg(long accountID, long currentID) {
		// A positive currentID returns that exact message, read or not, as long as it belongs to
		// the account and is not deleted; 0 returns the oldest unread one. The two branches pass
		// one or two parameters, matching their placeholders.
		return currentID > 0 ? mail(" and viID=?", accountID, currentID) : mail(UNREAD + " order by viID", accountID);
	}

	public VmMailboxDTO getNextUnreadMsg(long accountID, long currentID) {
		// For account 42 at message 17, this selects the smallest unread viID above 17, or null
		// when 17 was the last.
		return mail(UNREAD + " and viID>? order by viID", accountID, currentID);
	}

	public VmMailboxDTO getPrevUnreadMsg(long accountID, long currentID) {
		// Descending order with limit 1 picks the largest unread viID below the current one.
		return mail(UNREAD + " and viID<? order by viID desc", accountID, currentID);
	}

	public VmMailboxDTO getSavedMsg(long accountID, long currentID) {
		return currentID > 0 ? mail(" and viID=?", accountID, currentID) : mail(SAVED + " order by viID", accountID);
	}

	public VmMailboxDTO getNextSavedMsg(long accountID, long currentID) {
		return mail(SAVED + " and viID>? order by viID", accountID, currentID);
	}

	public VmMailboxDTO getPrevSavedMsg(long accountID, long currentID) {
		return mail(SAVED + " and viID<? order by viID desc", accountID, currentID);
	}

	public void makeReadByVoicemailID(long voicemailID) {
		long now = System.currentTimeMillis();
		// Only the message id is matched here, unlike deleteVoicemail, which also requires the
		// receiver.
		update("vbVmInbox", "update vbVmInbox set viReadTime=?, viLastModificationTime=? where viID=?", now, now, voicemailID);
	}

	public boolean deleteVoicemail(long accountID, long voicemailID) {
		return update("vbVmInbox", "update vbVmInbox set viIsDeleted=1, viLastModificationTime=? where viID=? and viReceiver=?", System.currentTimeMillis(), voicemailID, accountID);
	}

	public boolean checkPin(long accountID, String pin) {
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			try (PreparedStatement ps = prepare(cn, "select vuPassword from vbVmUser where vuAccountID=?", accountID)) {
				ResultSet rs = ps.executeQuery();
				// No mailbox row, or a stored null password, gives false. A null pin throws inside
				// the try, is logged and also gives false.
				return rs.next() && pin.equals(rs.getString(1));
			}
		} catch (Exception e) {
			logger.fatal("Exception at checking the voicemail PIN of account " + accountID, e);
			return false;
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public boolean changePIN(long accountID, String pin) {
		return update("vbVmUser", "update vbVmUser set vuPassword=?, vuLastModificationTime=? where vuAccountID=?", pin, System.currentTimeMillis(), accountID);
	}

	public boolean deactivateAccount(long accountID) {
		return update("vbVmUser", "update vbVmUser set vuStatus=0, vuLastModificationTime=? where vuAccountID=?", System.currentTimeMillis(), accountID);
	}

	public boolean autoDeleteMsg(long accountID) {
		return update("vbVmUser", "update vbVmUser set vuAutoDeleteOldMail=1, vuLastModificationTime=? where vuAccountID=?", System.currentTimeMillis(), accountID);
	}

	public boolean cancelAutoDelete(long accountID) {
		return update("vbVmUser", "update vbVmUser set vuAutoDeleteOldMail=0, vuLastModificationTime=? where vuAccountID=?", System.currentTimeMillis(), accountID);
	}

	/**
	 * Stores a message recorded by the media node for the receiver, and mails it when the
	 * receiver's mailbox forwards to e-mail.
	 */
	public void storeVoicemail(String sender, long receiverID, String fileName, String mediaIP) {
		try {
			long now = System.currentTimeMillis();
			// The id comes from the sequence table before the insert, and e-mail is sent only when
			// the insert wrote a row.
			if (update("vbVmInbox", "insert into vbVmInbox(viID, viSender, viReceiver, viReceivedTime, viFileName, viLastModificationTime) values(?,?,?,?,?,?)",
					DatabaseManager.getInstance().getNextSequenceId("vbVmInbox"), sender, receiverID, now, fileName, now)) {
				logger.debug("Stored voicemail " + fileName + " from " + sender + " for " + receiverID + " recorded at " + mediaIP);
				VoiceMailDTO vmUser = VoiceMailRepository.getInstance().getVmuser(receiverID);
				// A receiver without a mailbox entry in the repository gets no e-mail.
				if (vmUser != null && vmUser.vuForwardToEmail == 1) {
					SendToEmail.getInstance().sendVoicemailToEmail(sender, receiverID, fileName);
				}
			}
		} catch (Exception e) {
			logger.fatal("Exception at storing voicemail " + fileName, e);
		}
	}

	private VmMailboxDTO mail(String condition, Object... params) {
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			try (PreparedStatement ps = prepare(cn, "select viID, viSender, viReceiver, viReceivedTime, viFileName, viReadTime from vbVmInbox where viReceiver=? and viIsDeleted=0"
					+ condition + " limit 1", params)) {
				ResultSet rs = ps.executeQuery();
				// Callers cannot tell an empty result from a failed query, because both give null.
				if (!rs.next())
					return null;
				VmMailboxDTO mail = new VmMailboxDTO();
				mail.setViID(rs.getLong(1));
				mail.setViSender(rs.getLong(2));
				mail.setViReceiver(rs.getLong(3));
				mail.setViReceivedTime(rs.getLong(4));
				mail.setViFileName(rs.getString(5));
				mail.setViReadTime(rs.getString(6));
				return mail;
			}
		} catch (Exception e) {
			// params[0] is always the account id, because every caller passes it first to match
			// viReceiver=?.
			logger.fatal("Exception at reading voicemail of account " + params[0], e);
			return null;
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	/** The number in the first column of the first row; 0 when there is none. */
	private long number(String sql, Object... params) {
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			try (PreparedStatement ps = prepare(cn, sql, params)) {
				ResultSet rs = ps.executeQuery();
				return rs.next() ? rs.getLong(1) : 0;
			}
		} catch (Exception e) {
			logger.fatal("Exception at " + sql, e);
			return 0;
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	/** Runs the statement and marks the table changed; true when a row was written. */
	private boolean update(String table, String sql, Object... params) {
		Connection cn = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			try (PreparedStatement ps = prepare(cn, sql, params);
					PreparedStatement touch = prepare(cn, "update vbSequencer set table_LastModificationTime=? where table_name=?", System.currentTimeMillis(), table)) {
				int rows = ps.executeUpdate();
				// The table is marked changed even when the statement matched no row.
				touch.executeUpdate();
				return rows > 0;
			}
		} catch (Exception e) {
			logger.fatal("Exception at " + sql, e);
			return false;
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	private PreparedStatement prepare(Connection cn, String sql, Object... params) throws Exception {
		PreparedStatement ps = cn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// setObject lets long and String values share one binder. JDBC positions start at 1,
			// so params must be given in placeholder order.
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
