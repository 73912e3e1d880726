/*
 * Static maps shared by all callers answer the IMEI-or-MAC checks. A query for an unseen number
 * calls loadIMEIByMobileNumber, which stores that number's IMEIs or the dummy marker. After that,
 * reload applies changed rows only to numbers already cached. It keeps imeiDTOByID, which maps row
 * ids to their current IMEI, in step with the per-number maps.
 */
package galmeTix;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

/**
 * Caches the allowed IMEIs per mobile number from vbGalmeTix. Numbers are loaded lazily on first
 * query, and later changes are applied by reload.
 */
public class IMEIRespository implements Repository
{
	static Logger logger = Logger.getLogger(IMEIRespository.class);
	public static HashMap<Long, PINIMEIDTO> imeiDTOByID = null;
	public static HashMap<String, HashMap<String, String>> allowedIMEIByPin;
	

	static IMEIRespository imeiRepo = null;
	// marks a mobile number that was looked up but has no IMEI registered
	HashMap<String, String> dummyMap = new HashMap<>();
	String tableName =  "vbBuddyList"; 



	private IMEIRespository()
	{
		imeiDTOByID = new HashMap<>();

		allowedIMEIByPin = new HashMap<>();
		RepositoryManager.getInstance().addRepository(this, false); 

	}

	public static IMEIRespository getInstance()
	{
		if(imeiRepo == null)
		{
			createIMEIRepository();
		}
		return imeiRepo;
	}


	private  static synchronized void createIMEIRepository()
	{
		if(imeiRepo == null)
		{
			imeiRepo = new IMEIRespository();
		}



	}
	@Override
	public synchronized void reload(boolean reloadAll) 
	{
		
		boolean isDeleted = false;
		HashMap<String, String> imeiMap;
		String sql = "select piID,piMSISDN,piIMEI,galmeTixLastModificationTime from   vbGalmeTix";

		if (reloadAll == false) {
			// Without reloadAll only rows changed at or after RepositoryManager.lastModifyTime are
			// read, so each pass applies just the recent changes.
			sql += " where galmeTixLastModificationTime>=" + RepositoryManager.lastModifyTime;
		}

		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		try
		{
			connection = DatabaseManager.getInstance()
				.getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			while (resultSet.next())
			{
				String mobileNumber = resultSet.getString(2);
				long piID = resultSet.getLong(1);
				// a negative id marks a deleted row for the positive id
				isDeleted = piID < 0l ;
				
				// Numbers never queried have no entry and are skipped, because their rows are read
				// in full on first query. A number holding the marker gets a real map for an added
				// row, but a deletion for it is ignored.
				imeiMap = allowedIMEIByPin.get(mobileNumber);
				if (imeiMap == null)
				{
					continue;
				}
				else if (imeiMap == dummyMap)
				{
					if (isDeleted)
					{
						continue;
					}
					imeiMap = new HashMap<>();
					allowedIMEIByPin.put(mobileNumber, imeiMap);
					
				}
					
				String imei = resultSet.getString(3);
				PINIMEIDTO pinIMEIDTO = imeiDTOByID.get(piID);
				if(pinIMEIDTO == null)
				{
					if(isDeleted)
					{
						// Deletion rows carry the negated id, so row -7 removes the entry cached
						// under 7 and drops its IMEI. A number left with no IMEIs leaves the
						// cache, and the next query reloads it.
						pinIMEIDTO = imeiDTOByID.remove(-piID);
						
						if(pinIMEIDTO != null)
						{
							imeiMap.remove(pinIMEIDTO.m_imeiNO);
							if(imeiMap.isEmpty())
							{
								allowedIMEIByPin.remove(mobileNumber);
							}
						}
						
						continue;
						
					}
					pinIMEIDTO = new PINIMEIDTO();
					imeiDTOByID.put(piID, pinIMEIDTO);
					imeiMap.put(imei, imei);
				}
				else if(!pinIMEIDTO.m_imeiNO.equals(imei))
				{
					// The same id now carrying another IMEI, such as id 5 moving from A to B,
					// replaces A with B in the number's map.
					imeiMap.remove(pinIMEIDTO.m_imeiNO);
					imeiMap.put(imei, imei);
				}
				pinIMEIDTO.m_imeiNO = imei;
			}
			resultSet.close();
			
			
		}
		catch (Exception ex)
		{
			logger.fatal("Error while getting imei information",ex);
		}
		finally
		{
			try
			{
				// The Throwable catches also absorb the NullPointerException raised when
				// getConnection or createStatement failed and stmt is still null.
				stmt.close();
			}
			catch (Throwable e)
			{
			}
			try
			{
				if (connection != null)
				{
					DatabaseManager
						.getInstance().freeConnection(connection);
				}
			}
			catch (Throwable e)
			{
			}
		}
	
	}
	
	
	public synchronized void loadIMEIByMobileNumber(String mobileNumber) {
		// piID>0 leaves out deletion rows, which use negative ids.
		String sql = "select piID, piIMEI  from vbGalmeTix where piID>0 and  piMSISDN=? ";

		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet resultSet = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.prepareStatement(sql);
			stmt.setString(1, mobileNumber);
			resultSet = stmt.executeQuery();
			boolean found = false;
			while (resultSet.next()) {
				found = true;
				String imei = resultSet.getString(2);
				long id = resultSet.getLong(1);
				
				HashMap<String, String> imeiMap = allowedIMEIByPin.get(mobileNumber);
				if (imeiMap == null) {
					imeiMap = new HashMap<>();
					allowedIMEIByPin.put(mobileNumber, imeiMap);

				}
				PINIMEIDTO dto = new PINIMEIDTO();
				dto.m_imeiNO = imei;
				imeiMap.put(imei, imei);
				imeiDTOByID.put(id, dto);
			}
			resultSet.close();

			// A number with no rows gets the shared marker rather than staying absent, so it is
			// not queried again unless reload adds a row for it.
			if (found == false) {
				allowedIMEIByPin.put(mobileNumber, dummyMap);
			}
		} catch (Exception ex) {
			logger.fatal("Error while getting imei information", ex);
		} finally {
			try {
				stmt.close();
			} catch (Throwable e) {
			}
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Throwable e) {
			}
		}

	}
	
	
	public synchronized boolean isAllowedIMEI(String macOrIMEI, String mobileNumber) {
		HashMap<String, String> imeiMap = allowedIMEIByPin.get(mobileNumber);
		if (imeiMap == null) {
			loadIMEIByMobileNumber(mobileNumber);
		}
		imeiMap = allowedIMEIByPin.get(mobileNumber);
		// Identity comparison is needed because a new empty map would equal the marker. A failed
		// load leaves the number absent, so this returns false and the next call retries the
		// query.
		if (imeiMap == null || imeiMap == dummyMap) {
			return false;
		}
		return imeiMap.containsKey(macOrIMEI);
	}


	@Override
	public String getTableName() {
		
		return "vbGalmeTix";
	}
	
	/**
	 * True once the number holds its own IMEI map, whatever the IMEI; the marker or a failed load
	 * gives false.
	 */
	public synchronized boolean isMobileApp(String mobileNumber) {
		HashMap<String, String> imeiMap = allowedIMEIByPin.get(mobileNumber);
		if (imeiMap == null) {
			loadIMEIByMobileNumber(mobileNumber);
		}
		imeiMap = allowedIMEIByPin.get(mobileNumber);
		if (imeiMap == null || imeiMap == dummyMap) {
			return false;
		}
		return true;
	}

}
