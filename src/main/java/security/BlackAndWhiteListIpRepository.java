/*
 * Keeps an in-memory copy of white- and black-listed IP ranges read from vbWhiteOrBlackListIps,
 * and keeps the firewall in step with the black ones. The single instance hands itself to
 * RepositoryManager when first built. reload either loads all undeleted rows or applies the rows
 * changed since RepositoryManager.lastModifyTime, updating an id map and two lists sorted by start
 * address. Adding a black range queues one BLOCK request per address to IPTableUtil, and dropping
 * one queues ALLOW requests. Lookups by IP string scan the matching list under the same lock that
 * reload holds.
 */
package security;

import com.zenratix.utils.IPConvert;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class BlackAndWhiteListIpRepository implements Repository {

	private static Logger logger = Logger
			.getLogger(BlackAndWhiteListIpRepository.class);
	
	public String tableName ="vbWhiteOrBlackListIps";
	
	private ArrayList<BlackOrWhiteListIPDTO> blackListedIP = null;
	private ArrayList<BlackOrWhiteListIPDTO> whiteListedIP=null;
	
	/**
	 * Every loaded row by wbId. Each DTO object here is also in at most one of the two lists, and
	 * since the DTO does not override equals, list removal finds that same object.
	 */
	private HashMap<Long, BlackOrWhiteListIPDTO> blackOrWhiteListedIPById = null;
	
	private static BlackAndWhiteListIpRepository blackListedIPRepository = null;

	private BlackAndWhiteListIpRepository() {
		
		blackOrWhiteListedIPById = new HashMap<Long, BlackOrWhiteListIPDTO>();
		blackListedIP=new ArrayList<BlackOrWhiteListIPDTO>();
		whiteListedIP=new ArrayList<BlackOrWhiteListIPDTO>();

		RepositoryManager.getInstance().addRepository(this);
	}

	private synchronized static void createUserDepository() {
		if (blackListedIPRepository == null) {
			blackListedIPRepository = new BlackAndWhiteListIpRepository();
		}
	}

	/**
	 * getInstance and createUserDepository both lock the class, so the nested call re-enters the
	 * same lock. The first caller builds the instance and later callers get it.
	 */
	public synchronized static BlackAndWhiteListIpRepository getInstance() {
		if (blackListedIPRepository == null) {
			createUserDepository();
		}
		return blackListedIPRepository;
	}

	

	@Override
	public synchronized String getTableName() {
		return tableName;
	}

	/**
	 * Queues every address of the range for blocking, one iptables rule per address; a range of
	 * 256 addresses queues 256 requests.
	 */
	private void block(BlackOrWhiteListIPDTO dto) {
		// The end bound is inclusive. If endTIp is below startIp, the loop runs zero times and
		// nothing is queued.
		for(long i = dto.startIp; i<=dto.endTIp; i++){
			IPTableDTO iptableDTO = new IPTableDTO();
			iptableDTO.iP= IPConvert.longToString(i);
			IPTableUtil.getInstance().addToBlockingQueue(iptableDTO);
		}
	}

	/**
	 * Queues ALLOW for every address of the range, so its DROP rules are removed.
	 */
	private void unblock(BlackOrWhiteListIPDTO dto) {
		for(long i = dto.startIp; i<=dto.endTIp; i++){
			IPTableDTO iptableDTO = new IPTableDTO();
			iptableDTO.iP= IPConvert.longToString(i);
			// The DTO defaults to BLOCK, so block leaves actionType unset and only this path
			// changes it.
			iptableDTO.actionType =IPTableDTO.ALLOW;
			IPTableUtil.getInstance().addToBlockingQueue(iptableDTO);
		}
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
		Connection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {

			// The column order is relied on below: 1 id, 2 mask, 3 start, 4 end, 5 type, 6 deleted
			// flag.
			String sql = "select wbId," +
				"wbIpWithCIDR," +
				"wbStartIP," +
				"wbEndIP," +
				"wbIPType," +
				"wbIsDeleted from vbWhiteOrBlackListIps";
			// Incremental loads must include deleted rows so removals can be applied, while full
			// loads skip them.
			if (!reloadAll) {
				// The >= re-reads rows stamped exactly at the last time. An unchanged row then
				// takes the update path with the same type and range, so it queues nothing.
				sql += " where wbLastModificationTime >="
						+ RepositoryManager.lastModifyTime;
			} else {
				sql += " where wbIsDeleted =0";
			}
			sql += " order by wbId ";

			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();

			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				long id = rs.getLong(1);

				boolean isDeleted = rs.getBoolean(6);
				int type=rs.getInt(5);
				String ipWihtMask=rs.getString(2);

				BlackOrWhiteListIPDTO dto  = blackOrWhiteListedIPById.get(id);

				// A deleted row whose id was never loaded is ignored.
				if (isDeleted) {
					if(dto!=null){
						//removing old entries from list
						if(dto.type==BlackOrWhiteListIPDTO.IP_TYPE_WHITE_LISTED)
							whiteListedIP.remove(dto);
						
						if(dto.type==BlackOrWhiteListIPDTO.IP_TYPE_BLACK_LISTED) {
							blackListedIP.remove(dto);
							// a deleted black row no longer blocks its addresses
							unblock(dto);
						}
						blackOrWhiteListedIPById.remove(id);
					}
				} else {
					if (dto == null) {
						// add

						dto= new BlackOrWhiteListIPDTO();
						blackOrWhiteListedIPById.put(id, dto);

						dto.ipWihtMask = ipWihtMask;
						dto.startIp = rs.getLong(3);
						dto.endTIp = rs.getLong(4);
						dto.type = type;
						
						// A type other than white or black goes into the map only.
						if (type == BlackOrWhiteListIPDTO.IP_TYPE_WHITE_LISTED) {
							addToList(whiteListedIP, dto);
						} else if (type == BlackOrWhiteListIPDTO.IP_TYPE_BLACK_LISTED) {
							addToList(blackListedIP, dto);
							
							block(dto);
						}
					} else {
						
						//for update case

						int oldType = dto.type;
						// This is computed before the fields are overwritten, because it compares
						// the stored range with the row. Example: a black range of 256 addresses
						// whose end shrinks to 128 addresses queues 256 ALLOWs and then 128
						// BLOCKs, handled in that order.
						boolean blackRangeUpdate = oldType == type && type == BlackOrWhiteListIPDTO.IP_TYPE_BLACK_LISTED
								&& (dto.startIp != rs.getLong(3) || dto.endTIp != rs.getLong(4));
						if (blackRangeUpdate) {
							blackListedIP.remove(dto);
							unblock(dto);
						}

						dto.ipWihtMask = ipWihtMask;
						dto.startIp = rs.getLong(3);
						dto.endTIp = rs.getLong(4);
						dto.type = type;

						// A type change moves the entry between lists and queues iptables work;
						// a black row keeping its type with a new range is re-sorted and re-blocked.
						if (oldType != type) {
							// The branch is chosen by the old type alone. A former white entry
							// moves to the black list and is blocked; a former black entry moves
							// to the white list and is unblocked.
							if (oldType == BlackOrWhiteListIPDTO.IP_TYPE_WHITE_LISTED) {
								whiteListedIP.remove(dto);
								addToList(blackListedIP, dto);
								block(dto);
							} else if (oldType == BlackOrWhiteListIPDTO.IP_TYPE_BLACK_LISTED) {
								blackListedIP.remove(dto);
								addToList(whiteListedIP, dto);
								unblock(dto);
							}

						} else if (blackRangeUpdate) {
							addToList(blackListedIP, dto);
							block(dto);
						}

						dto.ipWihtMask.equals(ipWihtMask);

					}
				}
			}

			rs.close();
			stmt.close();

		} catch (Exception e) {

			logger.fatal("error in try catch of BlackListed Repository close",e);
		} finally {
			try {
				// The connection goes back to DatabaseManager on every path, including after an
				// exception.
				if (connection != null)
					DatabaseManager.getInstance().freeConnection(connection);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Inserts after every entry whose start is less than or equal to the new one, so equal starts
	 * keep arrival order. Example: starts [5,10,10,20] plus 10 gives index 3.
	 */
	private void addToList(ArrayList<BlackOrWhiteListIPDTO> list,
			BlackOrWhiteListIPDTO dto) {
		int i = 0;
		try {
			// keep the list sorted by start IP
			for (i = 0; i<list.size() && list.get(i).startIp <= dto.startIp; i++){

			}
			list.add(i, dto);

		} catch (Exception ex) {
		}
	}
	
	/**
	 * A linear scan with inclusive bounds that returns on the first hit. Example: range 100–200
	 * contains 200.
	 */
	public synchronized boolean isWhiteListed(String ip){
		long ipInLong = IPConvert.stringToLong(ip);
		
		for(int i=0;i<whiteListedIP.size();i++)
		{
			BlackOrWhiteListIPDTO ipDTO= whiteListedIP.get(i);
			
			if(ipDTO.startIp<=ipInLong && ipDTO.endTIp>=ipInLong)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Same inclusive scan as isWhiteListed, over the black list.
	 */
	public synchronized boolean isBlackListedIP(String ip){
		long ipInLong = IPConvert.stringToLong(ip);
		
		for(int i=0;i<blackListedIP.size();i++)
		{
			BlackOrWhiteListIPDTO ipDTO= blackListedIP.get(i);
			
			if(ipDTO.startIp<=ipInLong && ipDTO.endTIp>=ipInLong)
				return true;
		}
		
		return false;
	}

}
