/*
 * Holds the set of master IMEIs read from vbMasterIMEI through the PIN-protector database
 * connection and answers lookups under one lock. Each lookup first checks whether the jittered
 * refresh interval has elapsed and, if so, rereads the whole table. The constructor loads once
 * through forceReload, and getInstance creates the single shared instance lazily.
 */
package galmeTix;

import databasemanager.DatabaseManagerPinProtector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class MasterIMEIRepository
{
    public static long REFRESH_INTERVAL = 60000+ (int)(Math.random() *1000) ;
    
    static Logger logger = Logger.getLogger(MasterIMEIRepository.class);
    
    private long loadingTime;
    static MasterIMEIRepository masterIMEIRepository = null;
    private HashMap < String, String> masterIMEIByIMEI;    
    
    
    public MasterIMEIRepository()
    {
        forceReload();
    }
    
    public static MasterIMEIRepository getInstance()
    {
        if(masterIMEIRepository == null)
        {
            CreateMasterIMEIRepository();
        }
        return masterIMEIRepository;
    }


    private  static synchronized void CreateMasterIMEIRepository()
    {
        if(masterIMEIRepository == null)
        {
            masterIMEIRepository = new MasterIMEIRepository();
        }
    }
    
    
    private void reload()
    {
        Statement stmt = null;
        String sql = null;
        Connection connection = null;
        ResultSet resultSet = null;
        try
        {
            // A fresh map is assigned before querying, so a failed read leaves only the rows read
            // so far, possibly none, until the next reload.
            masterIMEIByIMEI = new HashMap<>();
            sql= "select masterIMEINo from vbMasterIMEI";
            connection = DatabaseManagerPinProtector.getInstance().getConnection();
            stmt = connection.createStatement();
            resultSet = stmt.executeQuery(sql);
            while (resultSet.next())
            {
                String masterIMEI = resultSet.getString("masterIMEINo");
                masterIMEIByIMEI.put(masterIMEI, masterIMEI);
            }
            resultSet.close();
        }
        catch(Exception ex)
        {
            logger.fatal("Error while getting PIN IMEI DTO",ex);
        }
        finally
        {
            try
            {
                stmt.close();
            }
            catch (Throwable e)
            {
            }
            
            
            try
            {
                DatabaseManagerPinProtector.getInstance().freeConnection(connection);
            }
            catch (Throwable e)
            {
                
            }   
            
        }
        
        
    }
    
    
    
    /**
     * Returns the IMEI itself when it is a master IMEI and null otherwise; IMEIDAO treats any
     * listed IMEI as valid for every PIN.
     */
    public synchronized String getMasterIMEIDTOByIMEI(String masterImei)
    {
        checkForReload();
        return masterIMEIByIMEI.get(masterImei);
    }
    
    private void checkForReload()
    {
        long currentTime = System.currentTimeMillis();
        if(currentTime - loadingTime > REFRESH_INTERVAL)
        {
            // The time is stamped before reloading, so a reload that fails is not retried until
            // another interval has passed.
            loadingTime = currentTime;
            reload();
        }
    }
    
    public synchronized void forceReload()
    {
        try
        {
            loadingTime = System.currentTimeMillis();
            reload();
        }
        catch(Exception ex){}
    }
    
}
