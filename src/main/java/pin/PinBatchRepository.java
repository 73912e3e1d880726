/*
 * Keeps an in-memory cache of pin batches from the vbPinBatch table, keyed by batch ID. A lazily
 * created single instance registers itself with RepositoryManager. reload either reads all
 * undeleted batches or applies only rows changed since RepositoryManager.lastModifyTime, and
 * getPinBatch and isIpAllowed answer from the cache. All three lock on the instance, so lookups
 * wait while a reload runs.
 */
package pin;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class PinBatchRepository implements Repository {
    static Logger logger = Logger.getLogger(PinBatchRepository.class);
	HashMap<Long, PinBatchDTO> pinBatchByID;

 	static PinBatchRepository PinBatchRepository = null;
	String tableName = "vbPinBatch";
	
    private PinBatchRepository()
    {
    	pinBatchByID = new HashMap<Long, PinBatchDTO>(256, 1.0f);
    	RepositoryManager.getInstance().addRepository(this);
    }    

	/**
	 * Checks without the lock first; the locked create method checks for null again, so two racing
	 * first calls still build one instance.
	 */
	public static PinBatchRepository getInstance()
    {
		if (PinBatchRepository == null) {
			createPinBatchRepository();
		}
		return PinBatchRepository;
	}

	private static synchronized void createPinBatchRepository() 
	{
		if (PinBatchRepository == null) {
			PinBatchRepository = new PinBatchRepository();
		}
	}
	public synchronized void reload(boolean reloadAll) {
    	
    	Statement stmt = null;
    	Connection connection = null;
		try {
			String sql="select pbID, pbActivationTime, pbType, pbAllowMultiCall," +
					"pbIsDeleted,pbAllowedSrcIPs from vbPinBatch";
			// Incremental mode also returns deleted rows so they can be evicted below; a full
			// reload never sees them.
			if(reloadAll == false) {
				sql+= " where pbLastModificationTime >=" + RepositoryManager.lastModifyTime;	
			} else {
				sql+= " where pbIsDeleted =0";
			}
			
			connection = DatabaseManager.getInstance().getConnection();
			
			stmt = connection.createStatement();
			ResultSet resultSet = stmt.executeQuery(sql);

			while (resultSet.next()) {
				long pinBatchID = resultSet.getLong("pbID");
				boolean isDeleted = resultSet.getBoolean("pbIsDeleted");
				// Existing objects are updated in place, so references already held by callers see
				// the new values. A deleted row is dropped if it is cached and ignored otherwise.
				PinBatchDTO row = pinBatchByID.get(pinBatchID);
				if (row == null) {
					if(isDeleted) continue;
					row = new PinBatchDTO();
					pinBatchByID.put(pinBatchID, row);
				} else if(isDeleted){
					pinBatchByID.remove(pinBatchID);
					continue;
				}
				row.setpinBatchID(pinBatchID);
				row.setActivationTime(resultSet.getLong("pbActivationTime"));
				row.setPinType(resultSet.getLong("pbType"));
				row.m_multiCallAllow = resultSet.getInt("pbAllowMultiCall") == 1 ? true : false;
			
				// Column 6 is pbAllowedSrcIPs in the select order.
				String ips = resultSet.getString(6);
				
				if(ips != null && ips.trim().length() > 0)
				{
					if(row.allowedIPMap ==null)
					{
						row.allowedIPMap = new HashMap<String, String>();
					} else {
						row.allowedIPMap.clear();
					}
					
					String iplist[] = ips.split(";");
					for(int i=0;i<iplist.length;i++)
					{
						row.allowedIPMap.put(iplist[i], iplist[i]);
					}
				} else {
					// no restriction: every source IP is allowed
					row.allowedIPMap = null;
				}
			}
			resultSet.close();

			
		} catch (Exception ex) {
			// Any failure is only logged, and rows applied before it stay in the cache. The
			// finally block still closes the statement and returns the connection.
			logger.fatal("Error while getting all pin Batch",ex);
		} finally {
            if (stmt != null)
                try {
                    stmt.close();
                } catch (Exception e) {}
            
            if (connection != null)
                try {
                    DatabaseManager.getInstance().freeConnection(connection);
                } catch (Exception e) {}
        }      
				
	}  
    
    public synchronized PinBatchDTO getPinBatch(long id) {
    	Long ID = new Long(id);
        return pinBatchByID.get(ID);
    }
    
    public String getTableName() {
        return tableName;
    }

	public synchronized boolean isIpAllowed(long batchId, String ip) {
		PinBatchDTO dto = pinBatchByID.get(batchId);
		if(dto.allowedIPMap ==null)
		{
			return true;
		}else {
			return dto.allowedIPMap.containsKey(ip);
		}
	}
}
