/*
 * Caches userDevices rows as E2EInfoDTO records in two maps, one keyed by device id and one by
 * "accountID;imei". The repository registers itself with RepositoryManager when first created.
 * reload refreshes the maps either fully or only for rows modified since
 * RepositoryManager.lastModifyTime, and evicts rows marked deleted or whose account has no pin.
 * reload and the lookup are synchronized on the instance, so a lookup never sees a reload that is
 * only partly applied.
 */
package im.e2e;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import repository.Repository;
import repository.RepositoryManager;

public class UserDeviceRepository implements Repository{
    Logger logger = Logger.getLogger( UserDeviceRepository.class );
    static UserDeviceRepository instance=null;
    private String t_Name;
    
    HashMap<String,E2EInfoDTO> e2eInfoByUserAndIMEI;
    HashMap<Long,E2EInfoDTO> e2eInfoByDeviceID;
    
    private UserDeviceRepository() {
	t_Name="userDevices";
	e2eInfoByUserAndIMEI=new HashMap<String,E2EInfoDTO>();
	e2eInfoByDeviceID=new HashMap<Long,E2EInfoDTO>();
	RepositoryManager.getInstance().addRepository(this);
    }
    
    public static UserDeviceRepository getInstance() {
	 if(instance==null) {
		 createUserDeviceRepository();
	 }
	 
	 return instance;	 
    }
    
    private static synchronized void createUserDeviceRepository() {
	 if(instance==null) {
		 instance=new UserDeviceRepository();
	 }
	 
    }
    
    public String getTableName() {
	return t_Name;
    }
    
    public synchronized void reload(boolean realoadAll) {
	String sql = " select udID,pinAccountID,deviceUniqueKey, identitykey,signatureKey,signedPreKey,lastSeen from userDevices";
	if(realoadAll==false) {
	    // The incremental query appends lastModifyTime directly to the SQL. A full load keeps only
	    // positive ids, so deleted rows are skipped.
	    sql+=" where lastModificationTime >= "+RepositoryManager.lastModifyTime;
	}else {
	    sql+=" where udID>0";
	}

	Connection cn=null;
	Statement stmt=null;
	E2EInfoDTO infoDTO;

	try{
	    cn=DatabaseManager.getInstance().getConnection();
	    stmt = cn.createStatement();
	    
	    ResultSet rs=stmt.executeQuery(sql);
	    
	    while(rs.next()) {
		long deviceID =rs.getLong(1);
		//this deviceID < 0 shows this record is deleted
		boolean deleted = deviceID<0;
		
		infoDTO=e2eInfoByDeviceID.get(deviceID);
		if(deleted==true && infoDTO==null) {
		    //a deleted record is cached under its original positive ID
		    infoDTO=e2eInfoByDeviceID.get(-deviceID);
		}
		
		long accountID=rs.getLong(2);
		PinDTO pinDTO=PinRepository.getInstance().getPinByAccountID(accountID);
		// A row with udID -12 finds the record cached under 12 and removes it from both maps. Rows
		// whose account has no pin are removed the same way.
		if(pinDTO==null || deleted==true) {
		    if(infoDTO!=null) {
			    e2eInfoByDeviceID.remove(infoDTO.deviceID);					    
			    String key=infoDTO.accountID+";"+infoDTO.imei;
			    e2eInfoByUserAndIMEI.remove(key);						
		    }
		    continue;
		}
		
		// Existing records are updated in place, so the same object stays in both maps.
		if(infoDTO==null) {
		    //new entry
		    infoDTO=new E2EInfoDTO();
		    infoDTO.deviceID=deviceID;
		    
		    e2eInfoByDeviceID.put(deviceID, infoDTO);
		}
			
		infoDTO.accountID=accountID;
		infoDTO.imei=rs.getString(3);
							
		infoDTO.identityKey=rs.getString(4);
					infoDTO.signatureKey=rs.getString(5);
		infoDTO.signedPreKey=rs.getString(6);
		infoDTO.lastSeen=rs.getLong(7);
		
		
		// Must match the format built in gete2eInfoByaccountAndIMEI: account 42 with imei "abc"
		// gives "42;abc".
		String key=infoDTO.accountID+";"+infoDTO.imei;
		e2eInfoByUserAndIMEI.put(key, infoDTO);			    	
	    }
	    
	    rs.close();
	}catch(Exception ee) {
	    // On failure the maps keep every row applied before the error.
	    logger.fatal("Exception at loading User Device Repository",ee);
	}finally {
	    if (stmt != null) {
		try {stmt.close();} catch (Exception e) {}
	    }
	    
	    if (cn != null) {
		try {DatabaseManager.getInstance().freeConnection(cn);} catch (Exception e) {}
	    }
	}

    }


    public synchronized E2EInfoDTO gete2eInfoByaccountAndIMEI(long accountID, String deviceUniqueKey) {
	String key=accountID+";"+deviceUniqueKey;
	return e2eInfoByUserAndIMEI.get(key);
    }

    
}
