package im;

import client.ClientDTO;
import client.ClientRepository;

import databasemanager.DatabaseManager;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import presence.GroupChatDTO;

import registrar.GroupChatUpdater;

public class IMHistoryDAO {
	private static final int SEND_MESSAGE_AT_A_TIME = 10;
	static Logger logger = Logger.getLogger(IMHistoryDAO.class);

    public IMHistoryDAO() {
    }

    // escapes a value placed inside a quoted SQL string literal
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public ArrayList<IMHistoryDTO> getMessageHistory(long requestByClientID, String p_sessionID, long groupID, long messageHistoryOfClientID, long toTime, ArrayList<IMHistoryDTO> futureList) {
        ArrayList<IMHistoryDTO> list = new ArrayList<IMHistoryDTO>();
        Connection connection = null;
        Statement statement = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            statement = connection.createStatement();
            HashMap<String, IMHistoryDTO> msgDTOMap = new HashMap<String, IMHistoryDTO>();
            long startTimeStamp = System.currentTimeMillis();
            boolean lastMessageOnly = messageHistoryOfClientID == -1 && groupID == -1;
            if (lastMessageOnly) {//to get last message
                String sentMessageSQL = "";
                String receiveMessageSQL = "";
                String condtion = "";
                sentMessageSQL = "select imhID,imhSessionID,imhOrgClientID,imhTerClientID,imhMessage,imhTerCallID,imhDeliveryStatus, imMultiPart,imhGroupID,imhEditCount, imhSrcTimeStamp,imhBurnAfter,imhReceivedTime,imAdditionalInfo,imhFutureTimeStamp,imhDeliveryTime,imhReadTime from  vbIMMessageHistory" +
                        " where " +
                        "imhOrgClientID" +
                        "=" + requestByClientID;
                receiveMessageSQL = "select imhID,imhSessionID,imhOrgClientID,imhTerClientID,imhMessage,imhTerCallID,imhDeliveryStatus, imMultiPart,imhGroupID,imhEditCount, imhSrcTimeStamp,imhBurnAfter,imhReceivedTime,imAdditionalInfo,imhFutureTimeStamp,imhDeliveryTime,imhReadTime from  vbIMMessageHistory where " +
                        " imhTerClientID=" + requestByClientID +
                        " and imhDeliveryStatus" +
                        "!=" + IMHistoryDTO.FAILED;
                if (toTime > 0) {
                    condtion += " and " +
                            "imhFutureTimeStamp <=" + toTime;
                }
                condtion += " group by  imhGroupID , " +
                        "imhSrcTimeStamp," +
                        "imhDeliveryStatus ";
                condtion += " " +
                        " order by imhReceivedTime" +
                        "  desc";
                String sql = sentMessageSQL + condtion;
                long minTime = getLastMessageOnly(requestByClientID, p_sessionID, groupID, messageHistoryOfClientID, list, futureList, startTimeStamp, msgDTOMap, statement, sql);
                //added for checking received message
                sql = receiveMessageSQL + condtion;
                minTime = getLastMessageOnly(requestByClientID, p_sessionID, groupID, messageHistoryOfClientID, list, futureList, minTime, msgDTOMap, statement, sql);
                logger.debug(" request before  time :" + minTime);
            } else {//normal history
                getIndividualHistory(requestByClientID, p_sessionID, groupID, messageHistoryOfClientID, toTime, list, futureList, startTimeStamp, msgDTOMap, statement);
            }
            msgDTOMap.clear();
        } catch (Exception ee) {
            logger.fatal("Exception at getting message history:", ee);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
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
        logger.debug("list size:" + list.size());
        return list;
    }

    public ArrayList<IMHistoryDTO> getMessageHistory(long requestByClientID, long groupID, String[] callids, int callIDType, ArrayList<IMHistoryDTO> futureList) {
        ArrayList<IMHistoryDTO> list = new ArrayList<IMHistoryDTO>();
        Connection connection = null;
        Statement statement = null;
        long currentTime = System.currentTimeMillis();
        try {
            connection = DatabaseManager.getInstance().getConnection();
            statement = connection.createStatement();
            HashMap<String, IMHistoryDTO> msgDTOMap = new HashMap<String, IMHistoryDTO>();
            String sql = null;
            sql = "select imhID,imhSessionID,imhOrgClientID,imhTerClientID,imhMessage,imhTerCallID,imhDeliveryStatus, imMultiPart,imhGroupID,imhEditCount,imhSrcTimeStamp,imhBurnAfter,imhReceivedTime,imAdditionalInfo,imhFutureTimeStamp,imhDeliveryTime,imhReadTime from  vbIMMessageHistory ";
            boolean requestedForGroup = false;
            for (int ii = 0; ii < callids.length; ii++) {
                String callID = callids[ii];
                String conditions = " where ";
                if (callIDType == 0) {
                    conditions += " imhOrgClientID= " + requestByClientID +
                            " and  " +
                            " imhSessionID" +
                            " like '" + escapeSql(callID) + "%'";
                } else if (callIDType == 1) {
                    conditions += " imhTerClientID= " + requestByClientID +
                            " and  " + " " +
                            "imhTerCallID='" + escapeSql(callID) + "'";
                }
                if (groupID > 0) {
                    conditions += " and " +
                            "imhGroupID=" + groupID;
                    requestedForGroup = true;
                }
                ResultSet resultSet = null;
                String query = sql + conditions;
                logger.debug("SQL:" + query);
                resultSet = statement.executeQuery(query);
                while (resultSet.next()) {
                    IMHistoryDTO dto = new IMHistoryDTO();
                    int i = 1;
                    long pID = resultSet.getLong(i++);
                    dto.sessionID = resultSet.getString(i++);
                    dto.senderID = resultSet.getLong(i++);
                    dto.receiverID = resultSet.getLong(i++);
                    if (dto.receiverID == -1) {
                        continue;
                    }
                    ClientDTO clientDTO = ClientRepository.getInstance().getClient(dto.senderID);
                    if (clientDTO == null) {
                        continue;
                    }
                    if (clientDTO != null) {
                        dto.sender = clientDTO.getCustomerID();
                    }
                    clientDTO = ClientRepository.getInstance().getClient(dto.receiverID);
                    if (clientDTO == null) {
                        continue;
                    }
                    if (clientDTO != null) {
                        dto.receiver = clientDTO.getCustomerID();
                    }
                    dto.msgContent = resultSet.getString(i++);
                    dto.tertableKey = resultSet.getString(i++);
                    dto.status = resultSet.getShort(i++);
                    dto.multipart = resultSet.getString(i++);
                    dto.groupID = resultSet.getLong(i++);
                    dto.messageEditCount = resultSet.getInt(i++);
                    dto.timeStamp = resultSet.getLong(i++);
                    dto.burnAfterReadInSec = resultSet.getInt(i++);
                    dto.receiveTime = resultSet.getLong(i++);
                    dto.additionalInfo = resultSet.getString(i++);
                    dto.futureTimeStamp = resultSet.getLong(i++);
                    dto.deliveryTime = resultSet.getLong(i++);
                    dto.readTime = resultSet.getLong(i++);
                    dto.messageSendTime = dto.receiveTime;
                    boolean isFuture = false;
                    if (dto.futureTimeStamp > 0 && dto.futureTimeStamp != dto.timeStamp) {
                        dto.messageSendTime = dto.futureTimeStamp;
                        if (dto.futureTimeStamp > currentTime) {
                            isFuture = true;
                        }
                    }
                    boolean isAdded = false;
                    if (isFuture) {
                        isAdded = addToMessageList(futureList, dto, callID, msgDTOMap, isFuture, requestedForGroup, requestByClientID);
                    } else {
                        isAdded = addToMessageList(list, dto, callID, msgDTOMap, isFuture, requestedForGroup, requestByClientID);
                    }
                }
                resultSet.close();
            }
            msgDTOMap.clear();
        } catch (Exception ee) {
            logger.fatal("Exception at getting message history:", ee);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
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
        return list;
    }

    public long getLastMessageOnly(long requestByClientID, String p_sessionID, long groupID, long messageHistoryOfClientID, ArrayList<IMHistoryDTO> list, ArrayList<IMHistoryDTO> futureList, long time, HashMap<String, IMHistoryDTO> msgDTOMap, Statement stmt, String p_Sql) {
        ResultSet resultSet;
        String sql = p_Sql;
        long minTime = time;
        long actualtoTime = time;
        try {
        	resultSet = null;
            resultSet = stmt.executeQuery(sql);
            int count = 0;
            int rowCount = 0;
            long currentTime = System.currentTimeMillis();
            while (resultSet.next()) {
                rowCount++;
                IMHistoryDTO dto = new IMHistoryDTO();
                int i = 1;
                long pID = resultSet.getLong(i++);
                dto.sessionID = resultSet.getString(i++);
                dto.senderID = resultSet.getLong(i++);
                dto.receiverID = resultSet.getLong(i++);
                if (dto.receiverID == -1) {
                    continue;
                }
                ClientDTO clientDTO = ClientRepository.getInstance().getClient(dto.senderID);
                if (clientDTO == null) {
                    continue;
                }
                dto.sender = clientDTO.getCustomerID();
                clientDTO = ClientRepository.getInstance().getClient(dto.receiverID);
                if (clientDTO == null) {
                    continue;
                }
                dto.receiver = clientDTO.getCustomerID();
                String messageContent = resultSet.getString(i++);
                try {
                    messageContent = URLDecoder.decode(messageContent, StandardCharsets.UTF_8.displayName());
                } catch (Exception e) {
                }
                dto.msgContent = messageContent;
                dto.tertableKey = resultSet.getString(i++);
                dto.status = resultSet.getShort(i++);
                dto.multipart = resultSet.getString(i++);
                dto.groupID = resultSet.getLong(i++);
                dto.messageEditCount = resultSet.getInt(i++);
                dto.timeStamp = resultSet.getLong(i++);
                dto.burnAfterReadInSec = resultSet.getInt(i++);
                dto.receiveTime = resultSet.getLong(i++);
                dto.additionalInfo = resultSet.getString(i++);
                dto.futureTimeStamp = resultSet.getLong(i++);
                dto.deliveryTime = resultSet.getLong(i++);
                dto.readTime = resultSet.getLong(i++);
                dto.messageSendTime = dto.receiveTime;
                boolean isFuture = false;
                if (dto.futureTimeStamp > 0 && dto.futureTimeStamp != dto.timeStamp) {
                    dto.messageSendTime = dto.futureTimeStamp;
                    if (dto.futureTimeStamp >= currentTime) {
                        isFuture = true;
                    }
                }
                boolean increaseUnReadCount = false;
                if (dto.timeStamp < minTime) {
                    minTime = dto.timeStamp;
                }
                String key = "";
                if (dto.receiverID == requestByClientID
                        && dto.readTime <= 0
                ) {
                    increaseUnReadCount = true;
                }
                key = isFuture + ";";
                if (dto.groupID > 0) {
                    key = dto.groupID + "";
                } else {
                    key = requestByClientID + "";
                    if (dto.senderID == requestByClientID) {
                        key += ";" + dto.receiverID;
                    } else {
                        key += ";" + dto.senderID;
                    }
                }
                IMHistoryDTO oldDTO = msgDTOMap.get(key);
                if (oldDTO == null) {//old message not found added first message
                    if (increaseUnReadCount && !isFuture) {
                        dto.unreadCount++;
                    }
                    msgDTOMap.put(key, dto);
                } else {//newer message found
                    if (increaseUnReadCount && !isFuture) {
                        oldDTO.unreadCount++;
                    }
                    if (dto.groupID > 0) {
                        if (oldDTO.status > dto.status) {
                            oldDTO.status = dto.status;
                        } else {
                            dto.status = oldDTO.status;
                        }
                    }
                    if (oldDTO.messageSendTime < dto.messageSendTime) {//new found.
                        logger.debug("replacing old dto as new message found");
                        dto.unreadCount = oldDTO.unreadCount;
                        if (isFuture) {
                            futureList.remove(oldDTO);
                        } else {
                            list.remove(oldDTO);
                            count--;
                        }
                        msgDTOMap.put(key, dto);
                    } else {
                        continue;
                    }
                }
                if (isFuture) {
                    futureList.add(dto);
                } else {
                    list.add(dto);
                    count++;
                }
                if (count >= SEND_MESSAGE_AT_A_TIME) {
                    break;
                }
            }
            resultSet.close();
            logger.debug("time required to complete the loop:" + (System.currentTimeMillis() - currentTime));
        } catch (Exception ee) {
            logger.fatal("Exception at getting  message History:", ee);
        }
        return minTime;
    }

    public void getIndividualHistory(long requestByClientID, String p_sessionID, long groupID, long messageHistoryOfClientID, long toTime, ArrayList<IMHistoryDTO> list, ArrayList<IMHistoryDTO> futureList, long startTimeStamp, HashMap<String, IMHistoryDTO> msgDTOMap, Statement stmt) {
        ResultSet resultSet;
        String sql = null;
        boolean lastMessageOnly = messageHistoryOfClientID == -1 && groupID == -1;
        long currentTime = System.currentTimeMillis();
        long actualtoTime = toTime;
        if (actualtoTime <= 0) {
            actualtoTime = System.currentTimeMillis();
        }
        boolean requestForGroupMessage = groupID > 0;
        boolean groupMessageOnly = false;
        if (p_sessionID != null && groupID > 0) {
            String sessionID = p_sessionID.substring(0, p_sessionID.lastIndexOf(";"));
            sql = "select imhID,imhSessionID,imhOrgClientID,imhTerClientID,imhMessage,imhTerCallID,imhDeliveryStatus, imMultiPart,imhGroupID,imhEditCount,imhSrcTimeStamp,imhBurnAfter,imhReceivedTime,imAdditionalInfo,imhFutureTimeStamp,imhDeliveryTime,imhReadTime from  vbIMMessageHistory where " +
                    "imhGroupID =" + groupID + " and imhSessionID like '" + escapeSql(sessionID) + "%'";
        } else if (groupID > 0) {
            sql = "select imhID,imhSessionID,imhOrgClientID,imhTerClientID,imhMessage,imhTerCallID,imhDeliveryStatus, imMultiPart,imhGroupID,imhEditCount,imhSrcTimeStamp,imhBurnAfter,imhReceivedTime,imAdditionalInfo,imhFutureTimeStamp,imhDeliveryTime,imhReadTime from  vbIMMessageHistory where " +
                    "(imhOrgClientID=" + requestByClientID +
                    " or " +
                    "(imhTerClientID=" + requestByClientID + " and imhDeliveryStatus" +
                    "!=" + IMHistoryDTO.FAILED + ")"
                    + ")"
                    + " and " +
                    "imhGroupID =" + groupID;
            groupMessageOnly = true;
        } else {
            sql = "select imhID,imhSessionID,imhOrgClientID,imhTerClientID,imhMessage,imhTerCallID,imhDeliveryStatus, imMultiPart,imhGroupID,imhEditCount,imhSrcTimeStamp,imhBurnAfter,imhReceivedTime,imAdditionalInfo,imhFutureTimeStamp,imhDeliveryTime,imhReadTime from  vbIMMessageHistory where " +
                    " " +
                    "(" +
                    "(imhOrgClientID=" + requestByClientID + " and imhTerClientID=" + messageHistoryOfClientID + " ) or" +
                    " ( imhOrgClientID=" + messageHistoryOfClientID + "" +
                    "  and  imhDeliveryStatus" +
                    "!=" + IMHistoryDTO.FAILED +
                    "  and imhTerClientID=" + requestByClientID + "" +
                    ")" +
                    ")";
        }
        if (toTime > 0) {
            sql += " and imhReceivedTime <=" + toTime;
        }
        if (groupMessageOnly) {
            sql += " group by imhOrgClientID " +
                    " , imhGroupID " +
                    ", imhSrcTimeStamp," +
                    "imhDeliveryStatus ";
        }

        sql += " " +
                " order by imhReceivedTime" +
                " " + " " +
                " desc";
        try {
        	resultSet = null;
            resultSet = stmt.executeQuery(sql);
            int count = 0;
            while (resultSet.next()) {
                IMHistoryDTO dto = new IMHistoryDTO();
                int i = 1;
                long pID = resultSet.getLong(i++);
                dto.sessionID = resultSet.getString(i++);
                dto.senderID = resultSet.getLong(i++);
                dto.receiverID = resultSet.getLong(i++);
                if (dto.receiverID == -1) {
                    continue;
                }
                ClientDTO clientDTO = ClientRepository.getInstance().getClient(dto.senderID);
                if (clientDTO == null) {
                    continue;
                }
                if (clientDTO != null) {
                    dto.sender = clientDTO.getCustomerID();
                }
                clientDTO = ClientRepository.getInstance().getClient(dto.receiverID);
                if (clientDTO == null) {
                    continue;
                }
                if (clientDTO != null) {
                    dto.receiver = clientDTO.getCustomerID();
                }
                dto.msgContent = resultSet.getString(i++);
                dto.tertableKey = resultSet.getString(i++);
                dto.status = resultSet.getShort(i++);
                dto.multipart = resultSet.getString(i++);
                dto.groupID = resultSet.getLong(i++);
                dto.messageEditCount = resultSet.getInt(i++);
                dto.timeStamp = resultSet.getLong(i++);
                dto.burnAfterReadInSec = resultSet.getInt(i++);
                dto.receiveTime = resultSet.getLong(i++);
                dto.additionalInfo = resultSet.getString(i++);
                dto.futureTimeStamp = resultSet.getLong(i++);
                dto.deliveryTime = resultSet.getLong(i++);
                dto.readTime = resultSet.getLong(i++);
                dto.messageSendTime = dto.receiveTime;
                boolean isFuture = false;
                if (dto.futureTimeStamp > 0 && dto.futureTimeStamp != dto.timeStamp) {
                    dto.messageSendTime = dto.futureTimeStamp;
                    if (dto.futureTimeStamp > currentTime) {
                        isFuture = true;
                    }
                }
                boolean isAdded = false;
                if (isFuture) {
                    isAdded = addToMessageList(futureList, dto, p_sessionID, msgDTOMap, isFuture, requestForGroupMessage, requestByClientID);
                } else {
                    isAdded = addToMessageList(list, dto, p_sessionID, msgDTOMap, isFuture, requestForGroupMessage, requestByClientID);
                }
                if (!isFuture && isAdded) {//only added non-future messages count towards the batch size
                    count++;
                }
                if (count == SEND_MESSAGE_AT_A_TIME) {
                    break;
                }
            }
            resultSet.close();
        } catch (Exception ee) {
            logger.fatal("Exception at inserting message History:", ee);
        }
        logger.debug("list size:" + list.size());
    }

    boolean addToMessageList(ArrayList<IMHistoryDTO> list, IMHistoryDTO dto, String p_sessionID, HashMap<String, IMHistoryDTO> msgDTOMap, boolean isFuture, boolean requestForGroupMessage, long requestByClientID) {
        boolean added = false;
        long groupID = dto.groupID;
        if (groupID > 0) {
            if (dto.receiverID == requestByClientID) {//recevier
                GroupChatDTO gdto = GroupChatUpdater.getInstance().getGroupChatDTO(groupID);
                if (gdto.groupType == 3) {
                    groupID = -1;
                    logger.debug("setting group id to -1 as its broadcast  group and fetching histroy for recevier");
                } else if (!requestForGroupMessage) {
                    return false;
                }
            } else if (dto.senderID == requestByClientID) {//sender
                if (!requestForGroupMessage) {
                    return added;
                }
            }
        }
        if (p_sessionID != null && p_sessionID.length() > 0) {
            //normal message or message dispatch call
            list.add(dto);
        } else if (groupID > 0) {
            //group message history
            String key = "";
            key = dto.senderID + ";" + dto.timeStamp + ";" + isFuture;
            IMHistoryDTO oldDTO = msgDTOMap.get(key);
            if (oldDTO == null) {//old message not found added first message
                msgDTOMap.put(key, dto);
                list.add(dto);
                added = true;
            } else {//newer message found
                if (oldDTO.status > dto.status) {
                    oldDTO.status = dto.status;//keep the lower status on both
                } else {
                    dto.status = oldDTO.status;//keep the lower status on both
                }
                if (oldDTO.messageSendTime < dto.messageSendTime) {//new found.
                    list.remove(oldDTO);
                    msgDTOMap.put(key, dto);
                    list.add(dto);
                }
            }
        } else {
            list.add(dto);
            added = true;
        }
        return added;
    }
}
