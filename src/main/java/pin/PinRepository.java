/*
 * Caches undeleted pins from the vbPin table in two maps, one keyed by lowercased pin number and
 * one by account ID, plus a Trie of the lowercased pin numbers for suffix lookups. The single
 * instance is built lazily, runs a full reload in its constructor and then registers with
 * RepositoryManager; later reloads may be full or incremental. Lookups are synchronized on the
 * instance. reload takes that same lock only around each map and trie change, each row's field
 * copy and the final swap.
 */
package pin;

import client.CallerIDRepository;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class PinRepository implements Repository {
    static Logger logger = Logger.getLogger(PinRepository.class);
	HashMap<String,PinDTO> pinByPinNO;
	HashMap<Long,PinDTO> pinByAccountID;

 	static PinRepository pinRepository = null;
	private String tableName = "vbPin";

	Trie tree;
	
    private PinRepository()
    {
		reload(true);
	 	RepositoryManager.getInstance().addRepository(this,false);
    }   
    
    private void setInitialMapSize(){
    	
    	String countSQl = "select count(*) as total from vbPin where pinIsDeleted=0";
		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		int size = 0;
		try 
		{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(countSQl);
			while(resultSet.next())
			{
				size = resultSet.getInt("total");
			}
			size =(int)(size * 1.1);
			resultSet.close();
			
			pinByAccountID = new HashMap<Long,PinDTO>(size);
			pinByPinNO = new HashMap<String,PinDTO>(size);
	
		} catch (Exception e) {
			
		} finally {
			
			try{stmt.close();}catch(Throwable t){}
			
			try {DatabaseManager.getInstance().freeConnection(connection);}
			catch (Throwable t) {}
		}
    }

	
	public static PinRepository getInstance()
    {
		if (pinRepository == null) {
			createPinRepository();
		}
		return pinRepository;
	}

	private static synchronized void createPinRepository() 
	{
		if (pinRepository == null) {
			pinRepository = new PinRepository();
			CallerIDRepository.getInstance();
		}
	}
	
	/**
	 * Not synchronized as a whole: map and trie updates and the field copy into a row are locked,
	 * and a full reload publishes its new maps and trie only once they are filled.
	 */
	public void reload(boolean reloadAll) {
    	String sql = "select pinExpirationTime,pinIsDeleted, pinNO, pinSerialNo, "
    		+ " pinAccountID, pinFirstUseTime, pinBatchID, pinActivationTime,pinLastRegistrationTime,pinLastRegSwitchID,onlineStatus,note,pinLastModificationTime" +
    		" from vbPin ";
    	
		if(reloadAll) {
			sql += " where pinIsDeleted=0"; 
		} else {
			sql += " where pinLastModificationTime >=" + RepositoryManager.lastModifyTime;	
		}
				
		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		
		long startTime = System.currentTimeMillis();
		// Starts from the live structures. An incremental reload edits them in place, while a full
		// reload replaces these locals below with fresh ones.
		HashMap<Long,PinDTO> byAccountID = pinByAccountID;
		HashMap<String,PinDTO> byPinNO = pinByPinNO;
		Trie trie = tree;
		try {
		    
			connection = DatabaseManager.getInstance().getConnection();
			
			stmt = connection.createStatement();
			
			if(reloadAll) {
				
				int size = 0;
				String countSQl = "select count(*) as total from vbPin where pinIsDeleted=0";
				resultSet = stmt.executeQuery(countSQl);
				while(resultSet.next()) {
					size = resultSet.getInt("total");
				}
				// Adds ten percent headroom over the undeleted count; for example, 1000 rows give
				// an initial capacity of 1100.
				size =(int)(size * 1.1);
				resultSet.close();
				byAccountID = new HashMap<Long,PinDTO>(size);
				byPinNO = new HashMap<String,PinDTO>(size);
				// The fresh structures are filled privately and swapped in at the end, so lookups
				// keep answering from the old data during a full reload.
				trie = new Trie();
			}
			
			resultSet = stmt.executeQuery(sql);

			while (resultSet.next())
			{
				PinDTO row;			   
				
				boolean isDeleted = resultSet.getBoolean(2);		
				String pinNoInDB = resultSet.getString(3);
				// Pin numbers are stored lowercased in both the map and the trie, and lookups
				// lowercase their input to match.
				String pinNo = pinNoInDB.toLowerCase();
			    String pinSerialNo = resultSet.getString(4);
			    long accountID = resultSet.getLong(5);
			    long pinActivationTime = resultSet.getLong(8);

			    synchronized (this) {
			    // Rows are matched by account ID, so a pin whose number changed in the database is
			    // found and rekeyed rather than duplicated.
			    row = byAccountID.get(accountID);  
			    
			    if(row == null)  {
			    	if(isDeleted) continue;
			    	
			    	row = new PinDTO();
			    	byPinNO.put(pinNo, row);
			    	byAccountID.put(accountID, row);	
			    	trie.insert(pinNo);
			    	
			    } else if(isDeleted) {
			    		// Removes by the cached row's own account ID and pin number, which are the
			    		// keys it was actually stored under.
			    		byAccountID.remove(row.pinAccountID);
			    		byPinNO.remove(row.pinNO);
			    		trie.del(row.pinNO);
			    		continue;
			    } else {
			    	// The pin number changed for the same account, for example from abc to abd.
			    	// The byPinNO entry and the trie word move to the new number.
			    	if(!pinNo.equalsIgnoreCase(row.pinNO)) {
			    		byPinNO.remove(row.pinNO);
			    		byPinNO.put(pinNo, row);
			    		trie.del(row.pinNO);
			    		trie.insert(pinNo);
			    	}
			    }
			    }
	

			    // Fields are copied only when the database modification time differs from the
			    // cached one, so a row returned again by an overlapping incremental query is
			    // skipped. Column indexes follow the select list, where 1 is pinExpirationTime and
			    // 13 is pinLastModificationTime.
			    if(row.pinLastModificationTime != resultSet.getLong(13)) {
			    	synchronized (this) {
			    		row.pinNO = pinNo;					    			
				    	row.pinSerialNO = pinSerialNo;					    	
				    	row.pinAccountID = accountID;				    	
				    	row.pinBatchID	= resultSet.getLong(7);					    	
				    	row.pinActivationTime = pinActivationTime;					    	
				    	row.pinFirstUseTime	= resultSet.getLong(6);					    	
				    	row.pinExpirationTime = resultSet.getLong(1);
				    	row.pinLastRegistrationTime = resultSet.getLong(9);
				    	row.lastRegSwitchID = resultSet.getInt(10);
				    	row.onlineStatus = resultSet.getString(11);
				    	row.note = resultSet.getString(12);
				    	row.pinLastModificationTime = resultSet.getLong(13);
			    	}
			    	
			    }	    			    				
					
				
			}//end of while
			resultSet.close();

			if(reloadAll) {
				synchronized (this) {
					// All three are swapped together under the lock, so a lookup never mixes old
					// and new structures.
					pinByAccountID = byAccountID;
					pinByPinNO = byPinNO;
					tree = trie;
				}
				logger.debug("pin Repositroy reloaded time:" + (System.currentTimeMillis()-startTime));
			}
			
		} catch (Exception ex) {
			// On failure a full reload keeps the old structures because the swap is skipped, while
			// an incremental one keeps the rows it had already applied.
			logger.fatal("Error while getting pin ",ex);
		} finally {	
		    try {
                        if (stmt != null)
                            stmt.close();
		    }catch(Throwable t){}

            try {
                if (connection != null)
                    DatabaseManager.getInstance().freeConnection(connection);
            }catch(Throwable t){}
		}	
	}     		

    /**
     * Tries the pin number as given, then lowercased. Returns -1 when neither matches, including
     * for a null pinNO.
     */
    public synchronized long getAccountID(String pinNO)
    {
    	PinDTO pinDTO = pinByPinNO.get(pinNO);		
    	if(pinDTO == null)  {
    		
    		String toLowerCase = pinNO == null ? null : pinNO.toLowerCase();
    		pinDTO = pinByPinNO.get(toLowerCase);
    		
    		if(pinDTO == null) {
    			return -1;
    		} else {
    			return pinDTO.pinAccountID;
    		}
    		
    	} else {
    		return pinDTO.pinAccountID;
    	}
    	
    }
    
    
    /**
     * Lowercases pinNo to match the trie's words and passes fromPinNo to Trie.find unchanged.
     */
    public synchronized String getPinBySuffix(String pinNo, String fromPinNo)
    {
    	String pinInLowecase = pinNo.toLowerCase();
    	return tree.find(pinInLowecase, fromPinNo);
    }
    
    public synchronized PinDTO getPinByAccountID(long accountID)
    {
    	return pinByAccountID.get(new Long(accountID));
    }
    public synchronized PinDTO getPinByPinNO(String pinNO)
    {
    	String pinInLowecase = pinNO.toLowerCase();
		PinDTO pinDTO = pinByPinNO.get(pinInLowecase);
		if(pinDTO == null ) {
			// fall back to a caller ID registered for the account
			long accountID = CallerIDRepository.getInstance().getAccountID(pinNO);
			// Only a positive account ID from CallerIDRepository is looked up; the caller ID is
			// passed in its original case.
			if(accountID > 0) {
				pinDTO = pinByAccountID.get(accountID);
			}
		}			
		return pinDTO;	
    }

    public String getTableName() {
        return tableName;
    }

}
