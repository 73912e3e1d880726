/*
 * Stores and reads instant-message history, edited-message records, broadcast delivery data and
 * push-notification URLs through pooled JDBC connections taken from DatabaseManager. Each public
 * method borrows a connection, builds one or more SQL statements, maps rows into MessageInfoDTO,
 * IMBrodcastInfoDTO or plain ID lists, and hands the connection back in a finally block.
 * Exceptions are logged and swallowed, so on failure callers get an empty or partial list, a null
 * or partly filled DTO, or an unchanged table instead of an exception. Readers fill user fields
 * from PinRepository or ClientRepository and give each DTO fresh tag and branch values from
 * MessageUtil. Apart from the database, storeNotificationURLtoDB updates
 * PushNotificationRepository's cache and getMessageFromDB registers rows in IMProcessor's
 * terMessageMap.
 */
package presence;

import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.utils.IPConvert;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import util.ByteArray;
import util.MessageUtil;

public class IMUtil {
	/**
	 * Shared by all instances; every method's outer catch block reports through it at fatal level,
	 * and that log entry is the only trace of a failed statement because nothing is rethrown.
	 */
	static Logger logger = Logger.getLogger(IMUtil.class);

	/**
	 * getNotDelieveredMessageDTO declares a local array with the same name and size, which shadows
	 * this field inside that method.
	 */
	String sqlList[] = new String[2];
	/**
	 * getMessageHistory stops reading rows once this many DTOs have been added, so one call
	 * returns at most 10 messages; rows skipped by the filters inside its loop are not counted.
	 */
	public static final int SEND_MESSAGE_AT_A_TIME = 10; 

	/**
	 * Inserts one vbIMMessageHistory row with 19 bound columns built from the DTO; the received
	 * time is this server's clock, and a null field that is dereferenced below aborts the insert,
	 * which is then only logged.
	 */
	public void storeMessageOndb(MessageInfoDTO info) {
		Connection cn = null;
		PreparedStatement ps = null;
		// Taken before the connection is borrowed and stored as imhReceivedTime, the column
		// getMessageHistory sorts on, so ordering reflects arrival at this server rather than the
		// sender's clock.
		long currentTime = System.currentTimeMillis();
		try {
			String sql = "insert into "
					+ "vbIMMessageHistory(imhID,imhServerIpAddress,imhSessionID,imhOrgClientID,imhTerClientID,imhReceivedTime,imhMessage,imhTerCallID,imMultiPart"
					+ ",imhGroupID,imhSrcTimeStamp,imhFutureTimeStamp,imhSrcIP,imhSrcPort,imhBurnAfter,imhDeliveryStatus,imAdditionalInfo,imhMessageOwn,imhSrcIMEI)"
					+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			// The primary key comes from DatabaseManager's sequence for this table, not from the
			// insert itself, so the ID is known before the statement runs.
			long id = DatabaseManager.getInstance().getNextSequenceId(
					"vbIMMessageHistory");
			ps.setLong(1, id);
			// Stores this server's configured bind address as a number; getFutureMessageList
			// filters on the same value, so only the server that stored a scheduled message picks
			// it up later.
			ps.setLong(2, IPConvert.stringToLong(ConfigurationConstants.orgBindIPStr));
			ps.setString(3, info.sessionID);
			ps.setLong(4, info.orgClientID);
			ps.setLong(5, info.terClientID);
			ps.setLong(6, currentTime);
			// new String(byte[]) decodes with the platform default charset, and readers turn the
			// text back with getBytes() under the same default, so both sides must run with
			// matching defaults for non-ASCII text to survive.
			String message = new String(info.message);
			ps.setString(7, message);
			// The call ID is stored as the text of ByteArray.toString(); updateStatus and
			// getMessageInfoByTerCallID match on that same text, so the two forms must stay
			// identical.
			ps.setString(8, info.tertableKey.toString());
			String multipart = null;
			if (info.multipart != null) {
				multipart = new String(info.multipart);
			}
			ps.setString(9, multipart);

			// -1 marks a message outside any group; readers leave DTO.groupID null for -1 and the
			// one-to-one history query filters on imhGroupID=-1.
			long grpID = -1;
			if (info.groupID != null) {
				grpID = MessageUtil.byteToLong(info.groupID);
			}
			ps.setLong(10, grpID);

			// With no source time stamp the column holds 0; the same value then serves as the
			// fallback for the future time stamp below.
			long srcTimeStamp = 0;
			if (info.timeStamp != null) {
				srcTimeStamp = MessageUtil.byteToLong(info.timeStamp);
			}
			ps.setLong(11, srcTimeStamp);

			long futureTimeStamp = info.messagefutureTimeStamp;
			// A zero or negative schedule means deliver now, so the source time stamp is used
			// instead; for example messagefutureTimeStamp 0 and a source stamp of 1500 store 1500
			// in both columns.
			if (futureTimeStamp <= 0) {
				futureTimeStamp = srcTimeStamp;
			}
			ps.setLong(12, futureTimeStamp);

			// srcAddress must be set; its dotted text is packed into a long with IPConvert, and
			// readers reverse it with longToString.
			String srcIp = info.srcAddress.getHostAddress();
			long srcIpLong = IPConvert.stringToLong(srcIp);
			ps.setLong(13, srcIpLong);
			ps.setInt(14, info.srcPort);
			ps.setInt(15, info.burnAfterReadInSec);
			ps.setInt(16, info.deliveryStatus);
			ps.setString(17, info.itelInfo);
			// new String(null) would throw, so a missing owner field is written as SQL NULL
			// instead.
			if (info.messageOwn != null) {
				ps.setString(18, new String(info.messageOwn));
			} else {
				ps.setString(18, null);
			}
			ps.setString(19, info.srcIMEI);
			ps.executeUpdate();
			ps.close();

		} catch (Exception ee) {
			logger.fatal("Exception at inserting message History:", ee);
		} finally {
			// Runs whether or not the insert succeeded so the pooled connection is always
			// returned; any error while freeing it is ignored.
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Builds one of four queries from the parameters, adds optional time bound and grouping, sorts
	 * newest-received first, and maps up to 10 rows; in thread-list and group modes it keeps only
	 * one DTO per conversation key, preferring the larger source time stamp.
	 */
	public ArrayList<MessageInfoDTO> getMessageHistory(MessageHistoryParamDTO paramDTO) {
		Connection cn = null;
		Statement stmt = null;
		ArrayList<MessageInfoDTO> list = new ArrayList<MessageInfoDTO>();
		String sql = null;
		String sessionIDPattern = null;

		// Latest-message mode covers every row the requester sent plus rows sent to them whose
		// delivery status is not 3, across all groups and peers; no placeholder is used, so
		// sessionIDPattern stays null.
		if (paramDTO.lastMessageOnly) {
			sql = new StringBuilder().append("select ").append("imhID").append(",imhServerIpAddress").append(",imhSessionID")
					.append(",imhOrgClientID").append(",imhTerClientID").append(",imhMessage").append(",imhTerCallID").append(",imhDeliveryStatus")
					.append(", imMultiPart").append(",imhGroupID").append(",imhEditCount").append(",imhSrcTimeStamp").append(",imhSrcIP").append(",imhSrcPort")
					.append(",imhBurnAfter").append(",imAdditionalInfo").append(",imhDeliveryTime").append(",imhReadTime").append(",imhMessageOwn").append(",imhSrcIMEI")
					.append(" from  vbIMMessageHistory where ").append("(imhOrgClientID=").append(paramDTO.requestByClientID).append(" or (imhTerClientID=")
					.append(paramDTO.requestByClientID).append(" and imhDeliveryStatus!=").append(3).append(")").append(")").toString();
		}
		else if (paramDTO.sessionID != null && paramDTO.groupID > 0) {
			// The part after the last ';' is cut off and '%' appended for a prefix LIKE: "a;b;c;d"
			// becomes "a;b;c%". This runs before the try block, so a session ID with no ';' makes
			// substring(0, -1) throw StringIndexOutOfBoundsException straight to the caller.
			String sessionID = paramDTO.sessionID.substring(0, paramDTO.sessionID.lastIndexOf(";"));
			sessionIDPattern = sessionID + "%";
			// Filters only on group ID and session prefix; neither requester nor peer appears in
			// this query, so every matching row of the group is returned.
			sql = new StringBuilder().append("select ").append("imhID").append(",imhServerIpAddress").append(",imhSessionID")
					.append(",imhOrgClientID").append(",imhTerClientID").append(",imhMessage").append(",imhTerCallID").append(",imhDeliveryStatus")
					.append(", imMultiPart").append(",imhGroupID").append(",imhEditCount").append(",imhSrcTimeStamp").append(",imhSrcIP").append(",imhSrcPort")
					.append(",imhBurnAfter").append(",imAdditionalInfo").append(",imhDeliveryTime").append(",imhReadTime").append(",imhMessageOwn").append(",imhSrcIMEI")
					.append(" from  vbIMMessageHistory where imhGroupID =").append(paramDTO.groupID).append(" and imhSessionID like ?")
					.toString();
		}

		else if (paramDTO.groupID > 0) {
			// Group mode without a session: rows in this group that the requester sent, or
			// received with delivery status other than 3.
			sql = new StringBuilder().append("select ").append("imhID").append(",imhServerIpAddress").append(",imhSessionID")
					.append(",imhOrgClientID").append(",imhTerClientID").append(",imhMessage").append(",imhTerCallID").append(",imhDeliveryStatus")
					.append(", imMultiPart").append(",imhGroupID").append(",imhEditCount").append(",imhSrcTimeStamp").append(",imhSrcIP").append(",imhSrcPort")
					.append(" ").append(",imhBurnAfter").append(",imAdditionalInfo").append(",imhDeliveryTime").append(",imhReadTime").append(",imhMessageOwn").append(",imhSrcIMEI")
					.append(" from  vbIMMessageHistory where (imhOrgClientID=").append(paramDTO.requestByClientID).append(" or (imhTerClientID=").append(paramDTO.requestByClientID)
					.append(" and imhDeliveryStatus!=").append(3).append("))").append(" and ").append("imhGroupID =").append(paramDTO.groupID)
					.toString();
		}
		else {

			// One-to-one mode: non-group rows in either direction between the requester and
			// messageHistoryOfClientID; rows the requester sent are all included, rows they
			// received are dropped when their delivery status is 3.
			sql = new StringBuilder().append("select ").append("imhID").append(",imhServerIpAddress").append(",imhSessionID")
					.append(",imhOrgClientID").append(",imhTerClientID").append(",imhMessage").append(",imhTerCallID").append(",imhDeliveryStatus")
					.append(", imMultiPart").append(",imhGroupID").append(",imhEditCount").append(",imhSrcTimeStamp").append(",imhSrcIP").append(",imhSrcPort")
					.append(" ").append(",imhBurnAfter").append(",imAdditionalInfo").append(",imhDeliveryTime").append(",imhReadTime").append(",imhMessageOwn").append(",imhSrcIMEI")
					.append(" from  vbIMMessageHistory where ").append("imhGroupID=-1 and  (").append("(imhOrgClientID=").append(paramDTO.requestByClientID)
					.append(" and imhTerClientID=").append(paramDTO.messageHistoryOfClientID).append(" ) or (").append(" imhOrgClientID=")
					.append(paramDTO.messageHistoryOfClientID).append(" ").append(" and ").append(" imhDeliveryStatus!=").append(3)
					.append("  and imhTerClientID=").append(paramDTO.requestByClientID).append("))").toString();
		}

		// Zero or a negative toTime leaves the result unbounded; a positive value keeps only rows
		// whose source time stamp is at or before it.
		if (paramDTO.toTime > 0) {
			sql += " and imhSrcTimeStamp <=" + paramDTO.toTime;
		}

		// A peer ID of -1 asks for a thread list, so the database returns one row per ordered
		// (sender, receiver) pair; the loop below then merges the two directions of each pair in
		// Java.
		if (paramDTO.messageHistoryOfClientID == -1) {
			sql += " group by imhOrgClientID,imhTerClientID";
		}
		// Newest-received rows come first, which is why the 10-row cutoff in the loop keeps the
		// most recent messages.
		sql += ("  order by imhReceivedTime desc");

		try {
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement(sql);
			stmt = ps;
			// Only the group-plus-session branch put a placeholder into the SQL, so binding is
			// skipped for the others.
			if (sessionIDPattern != null) {
				ps.setString(1, sessionIDPattern);
			}
			ResultSet rs = null;

			rs = ps.executeQuery();
			int count = 0;
			// Maps a conversation key to the DTO currently held for it in list, so a newer row can
			// replace an older one in place.
			HashMap<String, MessageInfoDTO> msgDTOBySenderAndReceiver = new HashMap<String, MessageInfoDTO>();
			while (rs.next()) {
				MessageInfoDTO dto = new MessageInfoDTO();
				long id = rs.getLong(1);
				dto.messageHistoryId = id;
				dto.sessionID = rs.getString(3);
				long terClientID = rs.getLong(5);
				// Skipped rows are not added and do not count toward the 10-row limit.
				if (terClientID == -1) // skip rows without a terminal client
					continue;
				// A session ID split on ';' carries the source from-tag as its third part; shorter
				// IDs leave srcFromTag unset.
				String sessionID[] = dto.sessionID.split(";");
				if (sessionID != null && sessionID.length > 2)
					dto.srcFromTag = sessionID[2].getBytes();
				long orgClientID = rs.getLong(4);
				// When no pin exists for an account the corresponding user field stays null rather
				// than failing the row.
				PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(orgClientID);
				if (pinDTO != null) {
					dto.srcUser = new ByteArray(pinDTO.pinNO.getBytes());
				}
				pinDTO = PinRepository.getInstance().getPinByAccountID(terClientID);
				if (pinDTO != null) {
					dto.terUser = new ByteArray(pinDTO.pinNO.getBytes());
				}
				String message = rs.getString(6);
				dto.message = message.getBytes();
				dto.tertableKey = new ByteArray(rs.getBytes(7));
				dto.deliveryStatus = rs.getShort(8);
				if (rs.getString(9) != null)
					dto.multipart = rs.getBytes(9);
				long groupID = rs.getLong(10);
				if (groupID != -1) {
					dto.groupID = (groupID + "").getBytes();
				}
				dto.messageEditCount = rs.getInt(11);
				// Column 12 is read twice: as decimal text bytes for timeStamp and as a long for
				// srcTimeStamp, which the deduplication below compares; a stored 1700 gives the
				// bytes "1700" and the number 1700.
				dto.timeStamp = rs.getString(12).getBytes();
				dto.srcTimeStamp = rs.getLong(12);
				dto.terFromTag = MessageUtil.pickTag();
				dto.terBranch = MessageUtil.pickBranch();
				// An address that cannot be parsed leaves srcAddress null and does not drop the
				// row.
				try {
					dto.srcAddress = InetAddress.getByName(IPConvert.longToString(rs.getLong(13)));
				} catch (Exception ee) {
				}
				dto.srcPort = rs.getInt(14);
				dto.burnAfterReadInSec = rs.getInt(15);
				dto.itelInfo = rs.getString(16);
				dto.messageDeliveryTime = rs.getLong(17);
				dto.messageSeenTime = rs.getLong(18);
				dto.messageOwn = rs.getBytes(19);
				dto.srcIMEI = rs.getString(20);

				// Deduplication applies in every mode except group-plus-session, which returns its
				// rows unmerged.
				if (paramDTO.sessionID == null || paramDTO.sessionID.length() <= 0 || paramDTO.groupID <= 0) {
					// keep only the latest message of each thread
					if (paramDTO.messageHistoryOfClientID == -1) {
						String key = "";
						if (groupID > 0) {
							key = groupID + "";
						}
						else {
							key += paramDTO.requestByClientID;
							if (orgClientID == paramDTO.requestByClientID) {
								if (groupID > 0) {
									key += ";" + groupID;
								}
								else {
									key += ";" + terClientID;
								}
							}
							else {
								if (groupID > 0) {
									key += ";" + groupID;
								}
								else {
									key += ";" + orgClientID;
								}
							}
						}
						MessageInfoDTO oldDTO = msgDTOBySenderAndReceiver.get(key);
						if (oldDTO == null) {
							msgDTOBySenderAndReceiver.put(key, dto);
						}
						else {
							// A row older than the held one is skipped without counting; an equal
							// or newer row removes the held DTO from list and takes its place.
							if (oldDTO.srcTimeStamp > dto.srcTimeStamp) {
								continue;
							}
							else {
								list.remove(oldDTO);
								msgDTOBySenderAndReceiver.put(key, dto);
							}
						}
					}
					else {
						// For a specific peer in group mode, rows sharing sender and source time
						// stamp collapse into one, keyed like "12;1700".
						if (paramDTO.groupID > 0) {
							String key = "";
							key = orgClientID + ";" + dto.srcTimeStamp;
							MessageInfoDTO oldDTO = msgDTOBySenderAndReceiver.get(key);
							if (oldDTO == null) {
								msgDTOBySenderAndReceiver.put(key, dto);
							}
							else {
								if (oldDTO.srcTimeStamp > dto.srcTimeStamp) {
									continue;
								}
								else {
									list.remove(oldDTO);
									msgDTOBySenderAndReceiver.put(key, dto);
								}
							}
						}
					}
				}
				list.add(dto);
				count++;
				// Counting happens after the add, so the loop ends as soon as the tenth DTO is
				// appended.
				if (count == IMUtil.SEND_MESSAGE_AT_A_TIME) {
					break;
				}
			}
			rs.close();
			msgDTOBySenderAndReceiver.clear();

		} catch (Exception ee) {
			// Any failure returns whatever DTOs were collected before it.
			logger.fatal("Exception at inserting message History:", ee);
		} finally {
			// Closing the PreparedStatement through stmt also closes any result set it still
			// holds, before the connection goes back to the pool.
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception e) {
			}
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}
		}
		return list;
	}

	/**
	 * Collects messages still to be pushed to a client: rows it sent with delivery status 1 or 4,
	 * rows sent to it with status 0 or with edit count -1 and status neither 3 nor 6 or more, then
	 * pending broadcast copies, all limited to items already due.
	 */
	public ArrayList<MessageInfoDTO> getNotDelieveredMessageDTO(long clientAccountID) {
		Connection cn = null;
		Statement stmt = null;
		boolean addComa = false;
		ArrayList<MessageInfoDTO> list = new ArrayList<MessageInfoDTO>();
		HashMap<Long, MessageInfoDTO> map = new HashMap<Long, MessageInfoDTO>();
		String sql = null;
		String sqlList[] = new String[2];
		// One clock reading is shared by the schedule condition and the broadcast sending and
		// expiry window, so all three filters use the same instant.
		long currentTime = System.currentTimeMillis();
		try {
			// Keeps rows whose future time stamp is above -1 and strictly before now: with now at
			// 1000, stored values 0 and 999 pass, while 1000 and 1500 wait.
			String condition = new StringBuilder().append(" and ").append("imhFutureTimeStamp>-1").append(" and ")
					.append("imhFutureTimeStamp<").append(currentTime).toString();
			String sentMessageStatus = new StringBuilder().append("select ").append("imhID").append(",imhServerIpAddress").append(",imhSessionID")
					.append(",imhOrgClientID").append(",imhTerClientID").append(",imhMessage").append(",imhTerCallID").append(",imhDeliveryStatus")
					.append(", imMultiPart").append(",imhGroupID").append(",imhEditCount").append(",imhSrcTimeStamp").append(",imhSrcIP").append(",imhSrcPort")
					.append(",imhBurnAfter").append(",imAdditionalInfo").append(",imhDeliveryTime").append(",imhReadTime").append(",imhMessageOwn").append(",imhSrcIMEI")
					.append(",imhFutureTimeStamp").append(",imhReceivedTime").append(" from  vbIMMessageHistory where ").append("  imhOrgClientID=")
					.append(clientAccountID).append(" and ").append("(imhDeliveryStatus=").append(1).append(" or ")
					.append(" imhDeliveryStatus=").append(4).append(") ").toString();
			if (clientAccountID == -1) {
				sentMessageStatus += new StringBuilder().append(" and ").append(" imhDeliveryStatus!=").append(2).toString();
			}
			sentMessageStatus += condition;
			sqlList[0] = sentMessageStatus;
			logger.debug(sentMessageStatus);

			String receiveMessageStatus = new StringBuilder().append("select ").append("imhID").append(",imhServerIpAddress")
					.append(",imhSessionID").append(",imhOrgClientID").append(",imhTerClientID").append(",imhMessage").append(",imhTerCallID")
					.append(",imhDeliveryStatus").append(", imMultiPart").append(",imhGroupID").append(",imhEditCount").append(",imhSrcTimeStamp")
					.append(",imhSrcIP").append(",imhSrcPort").append(",imhBurnAfter").append(",imAdditionalInfo").append(",imhDeliveryTime")
					.append(",imhReadTime").append(",imhMessageOwn").append(",imhSrcIMEI").append(",imhFutureTimeStamp").append(",imhReceivedTime")
					.append(" from  vbIMMessageHistory where ").append(" imhTerClientID=").append(clientAccountID).append(" and ")
					.append("(imhDeliveryStatus  = ").append(0)
					.append(" or ( imhEditCount =-1 and imhDeliveryStatus!=").append(3).append(" and imhDeliveryStatus  <")
					.append(6).append("))").toString();
			receiveMessageStatus += condition;
			sqlList[1] = receiveMessageStatus;
			logger.debug(receiveMessageStatus);
			cn = DatabaseManager.getInstance().getConnection();

			stmt = cn.createStatement();
			ResultSet rs = null;
			// Both message queries run in turn on one Statement; each result set is closed before
			// the next executeQuery, and rows from the sent-side query precede rows from the
			// received-side query in the list.
			for (int i = 0; i < sqlList.length; i++) {
				rs = stmt.executeQuery(sqlList[i]);

				while (rs.next()) {
					MessageInfoDTO dto = new MessageInfoDTO();
					long id = rs.getLong(1);
					addComa = true;
					dto.messageHistoryId = id;

					dto.sessionID = rs.getString(3);
					String infos[] = dto.sessionID.split(";");
					long orgClientID = rs.getLong(4);
					dto.orgClientID = orgClientID;
					// When the pin lookup fails, the users come from the session ID instead: with
					// "c;alice;t;x;bob", srcUser becomes "alice" (needs two parts) and terUser
					// "bob" (needs five).
					PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(orgClientID);
					if (pinDTO != null) {
						dto.srcUser = new ByteArray(pinDTO.pinNO.getBytes());
					}
					else if (infos != null && infos.length >= 2) {
						dto.srcUser = new ByteArray(infos[1].getBytes());
					}
					dto.terClientID = rs.getLong(5);
					pinDTO = PinRepository.getInstance().getPinByAccountID(rs.getLong(5));
					if (pinDTO != null) {
						dto.terUser = new ByteArray(pinDTO.pinNO.getBytes());
					}
					else if (infos != null && infos.length > 4) {
						dto.terUser = new ByteArray(infos[4].getBytes());
					}

					String message = rs.getString(6);
					dto.message = message.getBytes();
					dto.tertableKey = new ByteArray(rs.getBytes(7));
					dto.deliveryStatus = rs.getShort(8);
					if (rs.getString(9) != null)
						dto.multipart = rs.getBytes(9);

					long groupID = rs.getLong(10);
					if (groupID != -1) {
						dto.groupID = (groupID + "").getBytes();
					}
					dto.messageEditCount = rs.getInt(11);
					dto.timeStamp = rs.getString(12).getBytes();
					// Here column 12 is kept as messageOldTimestamp rather than srcTimeStamp;
					// updateMessages matches non-ID updates on that field.
					dto.messageOldTimestamp = rs.getLong(12);
					try {
						dto.srcAddress = InetAddress.getByName(IPConvert.longToString(rs.getLong(13)));
					} catch (Exception ee) {
					}
					dto.srcPort = rs.getInt(14);
					dto.burnAfterReadInSec = rs.getInt(15);
					dto.itelInfo = rs.getString(16);
					dto.messageDeliveryTime = rs.getLong(17);
					dto.messageSeenTime = rs.getLong(18);
					dto.messageOwn = rs.getBytes(19);
					dto.srcIMEI = rs.getString(20);
					dto.messagefutureTimeStamp = rs.getLong(21);
					dto.messageReceivedTime = rs.getLong(22);

					// A session ID with at least three parts also yields srcCallID from its first
					// part, used to address the original call.
					String sessionID[] = dto.sessionID.split(";");
					if (sessionID != null && sessionID.length > 2) {
						dto.srcFromTag = sessionID[2].getBytes();
						dto.srcCallID = new ByteArray(sessionID[0].getBytes());
					}
					dto.terFromTag = MessageUtil.pickTag();
					dto.terBranch = MessageUtil.pickBranch();
					list.add(dto);
				}
				rs.close();
			}

			// pending broadcast messages for this client
			int size = list.size();
			boolean addcomma = false;
			// Reads this client's broadcast history rows with status 0, building a comma-separated
			// ID list such as "7,9" and a map from broadcast ID to the DTO; a repeated ID keeps
			// only its last row in the map.
			sql = " select imbchIMBroadCastInfoID,imbchTerClientID,imbchTerCallID,imbchDeliveryStatus from vbIMBroadCastHistory where     imbchDeliveryStatus=0";
			String infoIDs = "";
			sql += " and imbchTerClientID=" + clientAccountID;
			PreparedStatement ps = cn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				if (addcomma) {
					infoIDs += ",";
				}
				addcomma = true;
				MessageInfoDTO messageInfoDTO = new MessageInfoDTO();
				long broadcastInfoID = rs.getLong(1);
				logger.debug("found id :" + broadcastInfoID + " status is:" + rs.getShort(4));
				infoIDs += broadcastInfoID;
				messageInfoDTO.imbroadcastInfoID = broadcastInfoID;
				int terClientID = rs.getInt(2);
				// A client with no pin throws a NullPointerException here, which ends the method
				// with the messages gathered so far.
				PinDTO terPin = PinRepository.getInstance().getPinByAccountID(terClientID);
				messageInfoDTO.terUser = new ByteArray(terPin.pinNO.getBytes());
				messageInfoDTO.tertableKey = new ByteArray(rs.getString(3).trim().getBytes());
				messageInfoDTO.deliveryStatus = rs.getShort(4);
				map.put(broadcastInfoID, messageInfoDTO);
			}
			rs.close();
			ps.close();
			// The info query runs only when at least one history row was found, so the IN list is
			// never empty; deleted, expired or not-yet-due broadcasts are excluded there.
			if (infoIDs.trim().length() > 0) {
				sql = new StringBuilder().append(
						" select imbciID,imbciFromCallerID,imbciMessageContent,imbciSendingTime,imbciExpireTime from vbIMBroadCastInfo  where imbciIsDeleted=0 and imbciExpireTime>")
						.append(currentTime).append(" and imbciSendingTime< ").append(currentTime).append(" and imbciID in (").append(infoIDs)
						.append(" )").toString();
				// The same Statement is reused, which closes the first message result sets'
				// statement state but not the PreparedStatement closed just above.
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					long broadcastInfoId = rs.getLong(1);
					if (map.containsKey(broadcastInfoId)) {
						MessageInfoDTO messageInfoDTO = map.get(broadcastInfoId);
						String callerID = rs.getString(2);
						if (callerID != null) {
							try {
								// Caller ID and content are stored URL-encoded; a decode failure
								// keeps the raw text, and empty content skips decoding.
								callerID = URLDecoder.decode(callerID, StandardCharsets.UTF_8.displayName());
							} catch (Exception e) {
							}
						}
						messageInfoDTO.srcUser = new ByteArray(callerID.trim().getBytes());
						String content = rs.getString(3);
						if (content != null && content.trim().length() > 0) {
							try {
								content = URLDecoder.decode(content, StandardCharsets.UTF_8.displayName());
							} catch (Exception e) {
							}
						}
						messageInfoDTO.message = content.trim().getBytes();
						logger.debug(" message content in broadcast is:" + new String(messageInfoDTO.message));
						messageInfoDTO.terFromTag = MessageUtil.pickTag();
						messageInfoDTO.terBranch = MessageUtil.pickBranch();
						list.add(messageInfoDTO);
					}
				}
			}
			// The difference counts only broadcast entries, since size was taken after the
			// ordinary message queries.
			logger.debug("found not delivered broadcast message :" + (list.size() - size));
			map.clear();
			map = null;

		} catch (Exception ee) {
			logger.fatal("Exception at inserting message History:", ee);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception e) {
			}
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}

		}
		return list;
	}

	/**
	 * Marks a conversation deleted for orgClientID in four updates on imhEditCount. Sent rows move
	 * from 0 or more to -2; sent rows already at -3 become -1 with status 6; received rows move
	 * from 0 or more to -3; received rows at -2 become -1 with status 6. For A→B: A deleting sets
	 * -2, then B deleting turns it into -1; in the other order B sets -3 and A's call turns it
	 * into -1.
	 */
	public void deleteChatThread(MessageInfoDTO infoDTO) {
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			String sql = new StringBuilder().append("update ").append(" vbIMMessageHistory set imhEditCount=").append(-2)
					.append("  where ").append("imhOrgClientID= ").append(infoDTO.orgClientID).append(" and imhEditCount>=0").toString();
			String condition = "";
			long groupID = -1;
			if (infoDTO.groupID != null) {
				groupID = MessageUtil.byteToLong(infoDTO.groupID);
			}
			// A group ID selects the group; otherwise a positive peer narrows to that peer; with
			// neither, the condition is empty and every sent row of orgClientID is touched.
			if (groupID > 0) {
				condition += new StringBuilder().append(" and ").append(" imhGroupID= ").append(groupID).toString();
			}
			else {
				if (infoDTO.terClientID > 0) {
					condition += new StringBuilder().append(" and ").append(" imhTerClientID=").append(infoDTO.terClientID).toString();
				}
			}
			sql += condition;
			ps = cn.prepareStatement(sql);
			logger.debug(ps.toString());
			ps.executeUpdate();
			ps.close();

			// Uses the sender-side condition built above, so this only reaches rows the peer
			// already marked -3 from their side.
			sql = new StringBuilder().append("update ").append(" vbIMMessageHistory set imhEditCount=").append(-1)
					.append(",imhDeliveryStatus=").append(6).append("  where ").append("imhOrgClientID= ").append(infoDTO.orgClientID)
					.append(" and imhEditCount= ").append(-3).append(condition).toString();
			ps = cn.prepareStatement(sql);
			logger.debug(ps.toString());
			ps.executeUpdate();
			ps.close();

			// On the received side the peer is the sender, so the condition is rebuilt against
			// imhOrgClientID; with no group and no peer it stays empty as before.
			if (groupID > 0) {
				condition = new StringBuilder().append(" and ").append(" imhGroupID= ").append(groupID).toString();
			}
			else {
				if (infoDTO.terClientID > 0) {
					condition = new StringBuilder().append(" and ").append(" imhOrgClientID=").append(infoDTO.terClientID).toString();
				}
			}
			sql = new StringBuilder().append("update ").append(" vbIMMessageHistory set imhEditCount=").append(-3)
					.append("  where ").append("imhTerClientID= ").append(infoDTO.orgClientID).append(" and imhEditCount>=0 ").append(condition).toString();
			ps = cn.prepareStatement(sql);
			logger.debug(ps.toString());
			ps.executeUpdate();
			ps.close();
			sql = new StringBuilder().append("update ").append(" vbIMMessageHistory set imhEditCount=").append(-1)
					.append(",imhDeliveryStatus=").append(6).append("  where ").append("imhTerClientID= ")
					.append(infoDTO.orgClientID).append(" and imhEditCount= ").append(-2).append(condition).toString();
			ps = cn.prepareStatement(sql);
			logger.debug(ps.toString());
			ps.executeUpdate();
			ps.close();

		} catch (Exception ee) {
			logger.fatal("Exception at updating messages:", ee);
		} finally {
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Rewrites content fields of matching history rows. Group rows match on group, old time stamp
	 * and sender, plus receiver when the edit count is 3; other rows match by history ID when
	 * known, otherwise by sender, receiver and old time stamp.
	 */
	public void updateMessages(MessageInfoDTO infoDTO) {
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			String sql = "update "
					+ " vbIMMessageHistory set imhFutureTimeStamp=?, imhMessage=?,imhSrcTimeStamp=?,imhEditCount=?,imAdditionalInfo=?, imhMessageOwn=?,imMultiPart=? ";
			// A positive edit count also overwrites the delivery status, and its placeholder sits
			// between the SET fields and the WHERE fields.
			if (infoDTO.messageEditCount > 0) {
				sql += ",imhDeliveryStatus =?";
			}
			sql += " where ";
			long groupID = -1;
			if (infoDTO.groupID != null) {
				groupID = MessageUtil.byteToLong(infoDTO.groupID);
			}
			if (groupID > 0) {

				sql += " imhGroupID=? and imhSrcTimeStamp=? and imhOrgClientID=?";
				if (infoDTO.messageEditCount == 3) {
					sql += " and  imhTerClientID=?";
				}
			}
			else {
				if (infoDTO.messageHistoryId > 0) {
					sql += " imhID=?";
				}
				else {
					sql += " imhOrgClientID=? and imhTerClientID=? and imhSrcTimeStamp=?";
				}
			}
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			// Parameters are bound in the order the clauses were appended; for a group row with
			// edit count 3 the indexes run 1–7 for fields, 8 status, 9 group, 10 old stamp, 11
			// sender, 12 receiver. Any new clause needs a setter at the same position.
			int i = 1;
			ps.setLong(i++, infoDTO.messagefutureTimeStamp);
			String message = new String(infoDTO.message);
			ps.setString(i++, message);
			// The new source time stamp is written while the row is located by
			// messageOldTimestamp, so a time-stamp change is matched against the value before the
			// edit.
			ps.setLong(i++, infoDTO.srcTimeStamp);
			ps.setInt(i++, infoDTO.messageEditCount);
			ps.setString(i++, infoDTO.itelInfo);
			String msgOwn = null;
			if (infoDTO.messageOwn != null) {
				msgOwn = new String(infoDTO.messageOwn);
			}
			ps.setString(i++, msgOwn);
			String multiPart = null;
			if (infoDTO.multipart != null) {
				multiPart = new String(infoDTO.multipart);
			}
			ps.setString(i++, multiPart);
			if (infoDTO.messageEditCount > 0) {
				ps.setInt(i++, infoDTO.deliveryStatus);
			}
			if (groupID > 0) {
				ps.setLong(i++, groupID);
				ps.setLong(i++, infoDTO.messageOldTimestamp);// group messages are matched by their old time stamp
				ps.setLong(i++, infoDTO.orgClientID);
				if (infoDTO.messageEditCount == 3) {
					ps.setLong(i++, infoDTO.terClientID);
				}
			}
			else {
				if (infoDTO.messageHistoryId > 0) {
					ps.setLong(i++, infoDTO.messageHistoryId);
				}
				else {
					ps.setLong(i++, infoDTO.orgClientID);
					ps.setLong(i++, infoDTO.terClientID);
					ps.setLong(i++, infoDTO.messageOldTimestamp);
				}
			}
			logger.debug("message old time stamp is:" + infoDTO.messageOldTimestamp);
			logger.debug(ps.toString());
			ps.executeUpdate();
			ps.close();

			// The previous text is archived only when the row was addressed by ID and the edit
			// count is positive.
			if (infoDTO.messageHistoryId > 0 && infoDTO.messageEditCount > 0) {
				sql = "insert into vbIMEditedMessage(imemID,imemHistoryID,imemTime,imemMessage) values(?,?,?,?)";
				ps = cn.prepareStatement(sql);
				ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbIMEditedMessage"));
				ps.setLong(2, infoDTO.messageHistoryId);
				ps.setLong(3, System.currentTimeMillis());
				ps.setString(4, infoDTO.oldmessage);
				ps.executeUpdate();
				ps.close();
			}
		} catch (Exception ee) {
			logger.fatal("Exception at updating messages:", ee);
		} finally {
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Overwrites a history row by ID and always archives the previous text; messageOwn must be
	 * non-null because new String(null) throws, which is caught and leaves both tables unchanged.
	 */
	public void updateEditedMessage(MessageInfoDTO infoDTO) {
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			String sql = "update "
					+ " vbIMMessageHistory set imhMessage=?, imhEditCount=?,imAdditionalInfo=?,imhMessageOwn=? where imhID=?";
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			String message = new String(infoDTO.message);
			ps.setString(1, message);
			ps.setInt(2, infoDTO.messageEditCount);
			ps.setString(3, infoDTO.itelInfo);
			ps.setString(4, new String(infoDTO.messageOwn));
			ps.setLong(5, infoDTO.messageHistoryId);
			ps.executeUpdate();
			ps.close();

			sql = "insert into vbIMEditedMessage(imemID,imemHistoryID,imemTime,imemMessage) values(?,?,?,?)";
			ps = cn.prepareStatement(sql);
			ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbIMEditedMessage"));
			ps.setLong(2, infoDTO.messageHistoryId);
			ps.setLong(3, System.currentTimeMillis());
			ps.setString(4, infoDTO.oldmessage);
			ps.executeUpdate();
			ps.close();

		} catch (Exception ee) {
			logger.fatal("Exception at updating status:", ee);
		} finally {
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Sets delivery status on every row with this call ID. A positive broadcast ID routes to the
	 * broadcast history table regardless of status; otherwise status 1 also records the delivery
	 * time, status 4 the read time, and other values only the status.
	 */
	public void updateStatus(String callID, int status, long broadCastID, long messageHistoryID, long messageTime) {
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			String sql = "";

			if (broadCastID > 0) { //means it's a broadcast message
				sql = "update vbIMBroadCastHistory set imbchDeliveryStatus=?,imbchDeliveryTime=? where imbchTerCallID=?";
			}
			else if (status == 1) {
				sql = "update "
						+ " vbIMMessageHistory set imhDeliveryStatus=?, imhDeliveryTime=? where imhTerCallID=?";
			}
			else if (status == 4) {
				sql = "update "
						+ " vbIMMessageHistory set imhDeliveryStatus=?, imhReadTime=? where imhTerCallID=?";
			}
			else {
				sql = "update "
						+ " vbIMMessageHistory set imhDeliveryStatus=? where imhTerCallID=?";
			}
			int i = 1;
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			ps.setInt(i++, status);
			// Exactly the three SQL forms with a time column have a second placeholder before the
			// call ID, so the time is bound only for them; for status 4 the binds are status,
			// messageTime, callID.
			if (broadCastID > 0 || status == 1 || status == 4) {
				ps.setLong(i++, messageTime);
			}
			ps.setString(i++, callID);
			ps.executeUpdate();
			ps.close();

		} catch (Exception ee) {
			logger.fatal("Exception at updating status:", ee);
		} finally {
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Chooses update or insert by whether PushNotificationRepository already holds a URL for the
	 * user, bumps the vbSequencer modification time for vbPushNotificationURL in both cases, and
	 * refreshes the cache last, so a failed statement leaves the cache unchanged.
	 */
	public void storeNotificationURLtoDB(String userName, String pushNotificationURL) {
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			String oldURL = PushNotificationRepository.getInstance().getPushNotificationURLByUser(userName);
			String sql = null;
			cn = DatabaseManager.getInstance().getConnection();
			long currentTime = System.currentTimeMillis();
			if (oldURL != null) { //that means it should be updated
				logger.debug("updating existing URL");
				sql = "update vbPushNotificationURL set  pnURL =?, pnLastModificationTime =? "
						+ "  where pnUserName=?";
				ps = cn.prepareStatement(sql);
				ps.setString(1, pushNotificationURL);
				ps.setLong(2, currentTime);
				ps.setString(3, userName);
				ps.executeUpdate();
				ps.close();
				// Both branches touch this row, so anything watching the table's modification time
				// sees every change.
				sql = "update vbSequencer set table_LastModificationTime = ? where table_name ='vbPushNotificationURL'"; //need to update sequencer
				ps = cn.prepareStatement(sql);
				ps.setLong(1, currentTime);
				ps.executeUpdate();
				ps.close();
			}
			else { //means it should be added as new
				logger.debug("inserting as new URL ");
				sql = "insert into  vbPushNotificationURL(pnID,pnUserName,pnURL,pnLastModificationTime) values(?,?,?,?)";
				ps = cn.prepareStatement(sql);
				ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPushNotificationURL"));
				ps.setString(2, userName);
				ps.setString(3, pushNotificationURL);
				ps.setLong(4, currentTime);
				ps.executeUpdate();
				ps.close();
				sql = "update vbSequencer set table_LastModificationTime = ? where table_name ='vbPushNotificationURL'";
				ps = cn.prepareStatement(sql);
				ps.setLong(1, currentTime);
				ps.executeUpdate();
				ps.close();

			}
			PushNotificationRepository.getInstance().updatePushNotificationURL(userName, pushNotificationURL);
		} catch (Exception ee) {
			logger.fatal("Exception at updating status:", ee);
		} finally {
			try {
				// Closing an already closed statement has no effect in JDBC, so this is harmless
				// after the success path.
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
			}

			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns broadcasts in state 0 whose sending time is past and expiry time is still ahead,
	 * with caller ID and content URL-decoded where possible.
	 */
	public ArrayList<IMBrodcastInfoDTO> getPendingBroadcastMessageInfoDTO() {
		long currentTime = System.currentTimeMillis();
		ArrayList<IMBrodcastInfoDTO> broadCastList = new ArrayList<IMBrodcastInfoDTO>();
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			logger.debug("inside getPendingBroadcastMessageInfoDTO.");
			cn = DatabaseManager.getInstance().getConnection();
			// Read again after the connection is obtained, so the window reflects the time after
			// any wait for the pool.
			currentTime = System.currentTimeMillis();
			String sql = new StringBuilder().append(
					" select imbciID,imbciFromCallerID,imbciMessageContent,imbciCountryID,imbciUserStatusType,imbciSendingTime"
							+ " from vbIMBroadCastInfo  where ").append(" imbciBroadcastState = 0 and imbciSendingTime < ").append(currentTime)
					.append(" and imbciExpireTime > ").append(currentTime).toString();
			logger.debug(new StringBuilder().append("inside getPendingBroadcastMessageInfoDTO. sql: ").append(sql).toString());
			ps = cn.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				IMBrodcastInfoDTO broadcastInfoDTO = new IMBrodcastInfoDTO();
				broadcastInfoDTO.ID = rs.getInt(1);
				String callerID = rs.getString(2);
				if (callerID != null) {
					try {
						callerID = URLDecoder.decode(callerID, StandardCharsets.UTF_8.displayName());
					} catch (Exception e) {
					}
				}

				broadcastInfoDTO.srcCallerID = callerID;
				String content = rs.getString(3);

				if (content != null && content.trim().length() > 0) {
					try {
						content = URLDecoder.decode(content, StandardCharsets.UTF_8.displayName());
					} catch (Exception e) {
					}
				}

				broadcastInfoDTO.messageContent = content;

				broadcastInfoDTO.countryID = rs.getInt(4);
				broadcastInfoDTO.userStatusType = rs.getByte(5);
				broadCastList.add(broadcastInfoDTO);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			logger.fatal("Exception at reading pending Broadcast message from db!", e);
		}
		finally {
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}
		}
		return broadCastList;
	}

	/**
	 * Lists the client ID of every history row for the broadcast, in database order; duplicate
	 * rows give duplicate IDs, and a failure returns the IDs read so far.
	 */
	public ArrayList<Integer> getRecipientsList(IMBrodcastInfoDTO imbroadcastInfoDTO) {
		ArrayList<Integer> receipentsList = new ArrayList<Integer>();
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();

			String sql = "select imbchTerClientID from vbIMBroadCastHistory where imbchIMBroadCastInfoID=?";
			ps = cn.prepareStatement(sql);
			ps.setInt(1, imbroadcastInfoDTO.ID);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				receipentsList.add(rs.getInt(1));
			}
			rs.close();
			ps.close();
		} catch (Exception ee) {
			logger.fatal("Exception at reading receipent list for Broadcast message from db!", ee);
		} finally {
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}
		}
		return receipentsList;
	}

	/**
	 * Records the call ID text for one recipient's broadcast row; updateStatus later matches
	 * broadcast rows on exactly this text.
	 */
	public void updateBroadcastHistoryTerCallID(ByteArray terCallID, long broadcastID, long terClientID) {
		logger.debug(new StringBuilder().append("updateBroadcastHistoryTerCallID: imbroadcastInfoID: ").append(broadcastID)
				.append("\t ").append(terClientID).toString());
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			String sql = " update "
					+ " vbIMBroadCastHistory set imbchTerCallID=? where imbchIMBroadCastInfoID=? and imbchTerClientID=?";
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			ps.setString(1, terCallID.toString());
			ps.setLong(2, broadcastID);
			ps.setLong(3, terClientID);
			ps.executeUpdate();
			ps.close();
		} catch (Exception ee) {
			logger.fatal("Exception at storeBroadcastHistoryOndb:", ee);
		} finally {
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
				logger.fatal("Exception at storeBroadcastHistoryOndb: freeConnection", e);
			}
		}

	}

	/**
	 * The sent count is added to the stored total in SQL rather than replaced: a total of 40 plus
	 * a call with 10 gives 50.
	 */
	public void updateBroadCastInfoStateOnDB(long broadCastID, int state, int totalSendCount) {
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			String sql = "update "
					+ " vbIMBroadCastInfo set imbciBroadcastState=?, imbciTotalSentUser=imbciTotalSentUser+? where imbciID=?";
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			ps.setInt(1, state);
			ps.setInt(2, totalSendCount);
			ps.setLong(3, broadCastID);
			ps.executeUpdate();
			ps.close();

		} catch (Exception ee) {
			logger.fatal("updateBroadCastInfoStateOnDB: Exception at updating status:", ee);
		} finally {
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Returns one DTO per undelivered broadcast copy (status other than 1). A positive client ID
	 * limits the rows to that client; zero or negative covers every client. Copies are grouped by
	 * broadcast ID, then joined with live broadcast info to fill sender and text.
	 */
	public ArrayList<MessageInfoDTO> getNonDeliveredBroadcastMessages(long clientAccountID) {
		Connection cn = null;
		PreparedStatement ps = null;
		ArrayList<MessageInfoDTO> list = new ArrayList<MessageInfoDTO>();
		HashMap<Integer, ArrayList<MessageInfoDTO>> map = new HashMap<Integer, ArrayList<MessageInfoDTO>>();
		boolean addcomma = false;

		try {
			String sql = " select imbchIMBroadCastInfoID,imbchTerClientID,imbchTerCallID,imbchDeliveryStatus"
					+ " from vbIMBroadCastHistory where ";
			sql += ("  imbchDeliveryStatus!=1").toString();
			String infoIDs = "";
			if (clientAccountID > 0) {
				sql += (" and imbchTerClientID=" + clientAccountID).toString();
			}
			cn = DatabaseManager.getInstance().getConnection();

			ps = cn.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				if (addcomma) {
					infoIDs += (",");
				}
				addcomma = true;
				MessageInfoDTO messageInfoDTO = new MessageInfoDTO();
				// With many clients one broadcast ID can repeat; the map keeps every recipient per
				// ID.
				int broadcastInfoID = rs.getInt(1);
				infoIDs += "" + broadcastInfoID;
				messageInfoDTO.imbroadcastInfoID = broadcastInfoID;
				int terClientID = rs.getInt(2);
				PinDTO terPin = PinRepository.getInstance().getPinByAccountID(terClientID);
				messageInfoDTO.terUser = new ByteArray(terPin.pinNO.getBytes());
				messageInfoDTO.tertableKey = new ByteArray(rs.getString(3).trim().getBytes());
				messageInfoDTO.deliveryStatus = rs.getShort(4);
				// Unlike getNotDelieveredMessageDTO, a broadcast ID repeated across rows keeps
				// each recipient's DTO in its list.
				map.computeIfAbsent(broadcastInfoID, k -> new ArrayList<MessageInfoDTO>()).add(messageInfoDTO);
			}
			rs.close();
			ps.close();
			// The second query runs only when history rows were found, so the IN list always has
			// at least one ID.
			if (map != null && map.size() > 0) {
				long currentTime = System.currentTimeMillis();
				sql = new StringBuilder().append(
						" select imbciID,imbciFromCallerID,imbciMessageContent,imbciSendingTime,imbciExpireTime from vbIMBroadCastInfo  where imbciIsDeleted=0 and imbciExpireTime>")
						.append(currentTime).append(" and imbciSendingTime< ").append(currentTime).append(" and imbciID in (").append(infoIDs)
						.append(" )").toString();
				Statement stmt = cn.createStatement();
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					int broadcastInfoID = rs.getInt(1);
					if (map.containsKey(broadcastInfoID)) {
						// Caller ID and content are trimmed but not URL-decoded here; a null in
						// either throws and returns only the DTOs added so far.
						String fromCallerID = rs.getString(2).trim();
						String messageContent = rs.getString(3).trim();
						rs.getLong(5);
						for (MessageInfoDTO messageInfoDTO : map.get(broadcastInfoID)) {
							messageInfoDTO.message = messageContent.trim().getBytes();
							messageInfoDTO.srcUser = new ByteArray(fromCallerID.trim().getBytes());
							list.add(messageInfoDTO);
						}
					}
				}
				stmt.close();
			}
		} catch (Exception ee) {
			logger.fatal("Exception at getNonDeliveredBroadcastMessages:", ee);
		} finally {
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}

		}
		return list;
	}

	/**
	 * Returns scheduled messages stored by this server with delivery status -1 whose future time
	 * stamp is positive and at or before now, the inclusive bound unlike the strict one in
	 * getNotDelieveredMessageDTO.
	 */
	public ArrayList<MessageInfoDTO> getFutureMessageList() {
		Connection cn = null;
		Statement stmt = null;
		boolean addComa = false;
		ArrayList<MessageInfoDTO> list = new ArrayList<MessageInfoDTO>();
		String sql = null;
		try {

			long serverIpAddress = IPConvert.stringToLong(ConfigurationConstants.orgBindIPStr);
			sql = new StringBuilder().append("select ").append("imhID").append(",imhServerIpAddress").append(",imhSessionID")
					.append(",imhOrgClientID").append(",imhTerClientID").append(",imhMessage").append(",imhTerCallID").append(",imhDeliveryStatus")
					.append(", imMultiPart").append(",imhGroupID").append(",imhEditCount").append(",imhSrcTimeStamp").append(",imhSrcIP").append(",imhSrcPort")
					.append(",imhReceivedTime").append(",imhFutureTimeStamp").append(",imAdditionalInfo").append(",imhBurnAfter").append(",imhMessageOwn")
					.append(",imhSrcIMEI").append(" from  vbIMMessageHistory where ").append("imhServerIpAddress=").append(serverIpAddress)
					.append(" and ").append("  imhDeliveryStatus=").append(-1).append(" and imhFutureTimeStamp >0 and ")
					.append("imhFutureTimeStamp<=").append(System.currentTimeMillis()).toString();
			logger.debug(sql);
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			ResultSet rs = null;

			rs = stmt.executeQuery(sql);
			logger.debug("sql for getting future message Message:" + sql);
			while (rs.next()) {
				MessageInfoDTO dto = new MessageInfoDTO();
				long id = rs.getLong(1);
				dto.messageHistoryId = id;
				dto.sessionID = rs.getString(3);
				long orgClientID = rs.getLong(4);
				PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(orgClientID);
				if (pinDTO != null) {
					dto.srcUser = new ByteArray(pinDTO.pinNO.getBytes());
				}

				dto.orgClientID = orgClientID;
				pinDTO = PinRepository.getInstance().getPinByAccountID(rs.getLong(5));
				if (pinDTO != null) {
					dto.terUser = new ByteArray(pinDTO.pinNO.getBytes());
				}

				dto.terClientID = rs.getLong(5);
				// The message is taken as raw column bytes here, whereas the other readers go
				// through getString and getBytes.
				dto.message = rs.getBytes(6);
				dto.tertableKey = new ByteArray(rs.getBytes(7));
				dto.deliveryStatus = rs.getShort(8);
				if (rs.getString(9) != null)
					dto.multipart = rs.getBytes(9);
				long groupID = rs.getLong(10);
				if (groupID != -1) {
					dto.groupID = (groupID + "").getBytes();
				}
				dto.messageEditCount = rs.getInt(11);
				// Only the text form of the source time stamp is filled; srcTimeStamp and
				// messageOldTimestamp stay at their defaults for these DTOs.
				dto.timeStamp = rs.getString(12).getBytes();
				try {
					dto.srcAddress = InetAddress.getByName(IPConvert.longToString(rs.getLong(13)));
				} catch (Exception ee) {
				}
				dto.srcPort = rs.getInt(14);
				dto.messageReceivedTime = rs.getLong(15);
				dto.messagefutureTimeStamp = rs.getLong(16);
				dto.itelInfo = rs.getString(17);
				String sessionID[] = dto.sessionID.split(";");
				if (sessionID != null && sessionID.length > 2)
					dto.srcFromTag = sessionID[2].getBytes();
				dto.terFromTag = MessageUtil.pickTag();
				dto.terBranch = MessageUtil.pickBranch();
				dto.burnAfterReadInSec = rs.getInt(18);

				dto.messageOwn = rs.getBytes(19);
				dto.srcIMEI = rs.getString(20);
				list.add(dto);
			}
			rs.close();
		} catch (Exception ee) {
			logger.fatal("Exception at inserting message History:", ee);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception e) {
			}
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}
		}
		return list;
	}

	/**
	 * Reads the first row with this call ID and names both parties by ClientRepository customer
	 * ID. It returns null when no row matches or either client is unknown; the early returns still
	 * pass through finally, which frees the connection.
	 */
	public MessageInfoDTO getMessageInfoByTerCallID(ByteArray terCallID) {
		Connection cn = null;
		PreparedStatement ps = null;
		MessageInfoDTO info = null;
		try {
			String sql = new StringBuilder().append("select ").append(" imhID").append(",imhSessionID").append(",imhOrgClientID")
					.append(",imhTerClientID").append(",imhMessage").append(",imhTerCallID").append(",imMultiPart").append(",imhGroupID")
					.append(",imhSrcTimeStamp").append(",imhFutureTimeStamp").append(",imhSrcIP").append(",imhSrcPort").append(",imhDeliveryStatus")
					.append(",imAdditionalInfo").append(",imhDeliveryTime").append(",imhReadTime").append(",imhBurnAfter").append(",imhMessageOwn")
					.append(",imhEditCount").append(",imhSrcIMEI").append(",imhReceivedTime").append(" from vbIMMessageHistory where imhTerCallID=?")
					.toString();
			logger.debug(sql);
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			ps.setString(1, terCallID.toString());
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				info = new MessageInfoDTO();
				info.messageHistoryId = rs.getLong(1);
				info.sessionID = rs.getString(2);
				info.orgClientID = rs.getLong(3);
				info.terClientID = rs.getLong(4);

				ClientDTO clientDTO = ClientRepository.getInstance().getClient(info.orgClientID);
				if (clientDTO == null) {
					return null;
				}
				info.srcUser = new ByteArray(clientDTO.getCustomerID().getBytes());
				clientDTO = ClientRepository.getInstance().getClient(info.terClientID);
				if (clientDTO == null) {
					return null;
				}
				info.terUser = new ByteArray(clientDTO.getCustomerID().getBytes());
				String message = rs.getString(5);
				info.message = message.getBytes();
				byte tertableKey[] = rs.getBytes(6);
				if (tertableKey != null) {
					info.tertableKey = new ByteArray(tertableKey);
				}
				// Unlike the other readers, this copies the columns as stored: group ID text
				// includes "-1" for non-group rows, and multipart may be null.
				info.multipart = rs.getBytes(7);
				info.groupID = rs.getString(8).getBytes();
				info.timeStamp = rs.getString(9).getBytes();
				info.messagefutureTimeStamp = rs.getLong(10);
				// An unparsable address here aborts the mapping, and the partly filled DTO is
				// returned after the exception is logged.
				info.srcAddress = InetAddress.getByName(IPConvert.longToString(rs.getLong(11)));
				info.srcPort = rs.getInt(12);
				info.deliveryStatus = rs.getShort(13);
				info.itelInfo = rs.getString(14);
				info.messageDeliveryTime = rs.getLong(15);
				info.messageSeenTime = rs.getLong(16);
				String sessionID[] = info.sessionID.split(";");
				if (sessionID != null && sessionID.length > 2) {
					info.srcFromTag = sessionID[2].getBytes();
					info.srcCallID = new ByteArray(sessionID[0].getBytes());
				}
				info.terFromTag = MessageUtil.pickTag();
				info.terBranch = MessageUtil.pickBranch();
				info.burnAfterReadInSec = rs.getInt(17);
				info.messageOwn = rs.getBytes(18);
				info.messageEditCount = rs.getInt(19);
				info.srcIMEI = rs.getString(20);
				info.messageReceivedTime = rs.getLong(21);
			}
			rs.close();
			ps.close();
		} catch (Exception ee) {
			logger.fatal("Exception at getting message History:", ee);
		} finally {
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}
		}
		return info;
	}

	/**
	 * Looks up rows by source time stamp and sender, optionally narrowed by group, receiver and
	 * session prefix. Every matching row is mapped, but only the last one is returned; each row
	 * with a call ID is also registered in IMProcessor's terMessageMap.
	 */
	public MessageInfoDTO getMessageFromDB(long timeStamp, long orgClientID, long terClientID, long groupID, String sessionIDPrefix) {
		Connection cn = null;
		PreparedStatement ps = null;

		MessageInfoDTO info = null;
		try {
			String sql = new StringBuilder().append("select ").append(" imhID").append(",imhSessionID").append(",imhOrgClientID")
					.append(",imhTerClientID").append(",imhMessage").append(",imhTerCallID").append(",imMultiPart").append(",imhGroupID")
					.append(",imhSrcTimeStamp").append(",imhFutureTimeStamp").append(",imhSrcIP").append(",imhSrcPort").append(",imhDeliveryStatus")
					.append(",imhReceivedTime").append(",imhBurnAfter").append(",imAdditionalInfo").append(",imhDeliveryTime")
					.append(",imhReadTime").append(",imhMessageOwn").append(",imhSrcIMEI").append(",imhEditCount")
					.append(" from vbIMMessageHistory where imhSrcTimeStamp=").append(timeStamp).append(" and imhOrgClientID=").append(orgClientID)
					.toString();
			if (groupID > 0) {
				sql += (" and imhGroupID =" + groupID);
			}
			if (terClientID > 0) {
				sql += (" and imhTerClientID=" + terClientID);
			}
			if (sessionIDPrefix != null) {
				sql += (" and imhSessionID like ?");
			}
			logger.debug(sql);
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(sql);
			if (sessionIDPrefix != null) {
				// The session prefix is the only placeholder, so it is always index 1 when
				// present.
				ps.setString(1, sessionIDPrefix + "%");
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				info = new MessageInfoDTO();
				info.messageHistoryId = rs.getLong(1);
				info.sessionID = rs.getString(2);
				info.orgClientID = rs.getLong(3);
				info.terClientID = rs.getLong(4);
				String message = rs.getString(5);
				info.message = message.getBytes();
				byte tertableKey[] = rs.getBytes(6);
				if (tertableKey != null) {
					info.tertableKey = new ByteArray(tertableKey);
					// The DTO is put into the map before its remaining fields are set; the map
					// holds the same object, so it ends fully filled once the row is mapped.
					IMProcessor.getInstance().terMessageMap.put(info.tertableKey, info);
				}
				info.multipart = rs.getBytes(7);
				info.groupID = rs.getString(8).getBytes();
				info.timeStamp = rs.getString(9).getBytes();
				// Column 9 fills three fields: text bytes, srcTimeStamp, and messageOldTimestamp,
				// which updateMessages uses to find the row again after an edit changes
				// srcTimeStamp.
				info.srcTimeStamp = rs.getLong(9);
				info.messageOldTimestamp = rs.getLong(9);
				info.messagefutureTimeStamp = rs.getLong(10);
				info.srcAddress = InetAddress.getByName(IPConvert.longToString(rs.getLong(11)));
				info.srcPort = rs.getInt(12);
				info.deliveryStatus = rs.getShort(13);
				info.messageReceivedTime = rs.getLong(14);
				info.burnAfterReadInSec = rs.getInt(15);
				info.itelInfo = rs.getString(16);
				info.messageDeliveryTime = rs.getLong(17);
				info.messageSeenTime = rs.getLong(18);
				info.messageOwn = rs.getBytes(19);
				info.srcIMEI = rs.getString(20);
				info.messageEditCount = rs.getInt(21);
				String sessionID[] = info.sessionID.split(";");
				if (sessionID != null && sessionID.length > 2) {
					info.srcFromTag = sessionID[2].getBytes();
					info.srcCallID = new ByteArray(sessionID[0].getBytes());
				}
				info.terFromTag = MessageUtil.pickTag();
				info.terBranch = MessageUtil.pickBranch();
				PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(info.orgClientID);
				if (pinDTO != null) {
					info.srcUser = new ByteArray(pinDTO.pinNO.getBytes());
				}
				pinDTO = PinRepository.getInstance().getPinByAccountID(info.terClientID);
				if (pinDTO != null) {
					info.terUser = new ByteArray(pinDTO.pinNO.getBytes());
				}
			}
			rs.close();
			ps.close();
			rs.close();
			ps.close();
		} catch (Exception ee) {
			logger.fatal("Exception at inserting message History:", ee);
		} finally {
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
					cn = null;
				}
			} catch (Exception e) {
			}
		}
		return info;
	}
}
