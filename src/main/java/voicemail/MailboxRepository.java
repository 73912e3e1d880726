/*
 * Caches voicemail inbox rows for each receiver account, loading an account's non-deleted messages
 * from vbVmInbox on its first request and keeping them in a static map keyed by account and then
 * message ID. The singleton registers itself with RepositoryManager, which can call reload to
 * refresh accounts already cached, either fully or with only the rows changed since its last
 * modification time. getMail and reload are synchronized on the same instance, so they don't
 * interleave. removeMailFromMap discards one account's cache so that its next getMail queries the
 * database again.
 */
package voicemail;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class MailboxRepository implements Repository{
	
	//logger
	private static Logger logger = Logger.getLogger(
			MailboxRepository.class);
	/**
	 * Reported to RepositoryManager through getTableName; the SQL below names the table directly
	 * and does not use this field.
	 */
	private String tableName = "vbVmInbox";
	
	/**
	 * Outer key is the receiver account ID and inner key is viID; the field is static and public
	 * but is created empty in the constructor, which runs once.
	 */
	public static HashMap<Long, HashMap<Long, VmMailboxDTO>> mailByAccountID;
	
	private static MailboxRepository mailboxRepository = null;
	/**
	 * Private, so the only instance comes from createMailboxRepository; registering here lets
	 * RepositoryManager call reload once the singleton exists.
	 */
	private MailboxRepository() {
		mailByAccountID = new HashMap<Long, HashMap<Long,VmMailboxDTO>>();
		RepositoryManager.getInstance().addRepository( this );
	}

    public static MailboxRepository getInstance() {
        createMailboxRepository();
        return mailboxRepository;    
    }
    
    /**
     * Synchronized so that two first callers can't both construct and register a repository.
     */
    private static synchronized void createMailboxRepository() {
    	if( mailboxRepository == null ) {
    		mailboxRepository = new MailboxRepository(); 		
    	}
    }
    
    /**
     * Returns the cached map itself, not a copy, so callers see later reload changes and any edits
     * they make land in the cache. An account with no messages gets an empty map that is still
     * cached, so the database isn't asked again until removeMailFromMap.
     */
    public synchronized HashMap<Long, VmMailboxDTO> getMail(long accountID) {

    	HashMap<Long, VmMailboxDTO> map = mailByAccountID.get(accountID);
    	if(map == null){
    		map = new HashMap<Long, VmMailboxDTO>();
	    	
	    	Connection connection = null;
	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        
	        try {
	        	String sql = "SELECT viID, viSender, viReceiver, viReceivedTime, viIsDeleted, viFileName, viReadTime FROM vbVmInbox where viReceiver = ? AND viIsDeleted=0 ORDER BY viReceivedTime DESC";
	        	connection = DatabaseManager.getInstance().getConnection();
	        	ps = connection.prepareStatement(sql);
	        	ps.setLong(1, accountID);
	            rs = ps.executeQuery();
	            while(rs.next()){
	            	VmMailboxDTO mail = new VmMailboxDTO();
	            	mail.setViID(rs.getLong("viID"));
	            	mail.setViSender(rs.getLong("viSender"));
	            	mail.setViReceiver(rs.getLong("viReceiver"));
	            	mail.setViReceivedTime(rs.getLong("viReceivedTime"));
	            	mail.setViFileName(rs.getString("viFileName"));
	            	mail.setViReadTime(rs.getString("viReadTime"));

	            	// Keyed by viID, so if two rows share an ID only the last one read is kept.
	            	map.put(rs.getLong("viID"), mail);
	            }
	            
	            // Reached only when the query completes; after an exception the partly filled map
	            // is returned but not cached, so the next call queries again.
	            mailByAccountID.put(accountID, map);
	    	}
	    	catch(Exception e) {
	    		logger.fatal("Exception: "+ps, e);
	    	}
	    	finally {
	    		try {
	    			if(rs != null) {
	    				rs.close();
	    			}
	    		}
	    		catch (Exception e) {
	    			logger.fatal("error in resultset close", e);
	    		}
	    		
	    		try {
	    			if(ps != null) {
	    				ps.close();
	    			}
	    		}
	    		catch (Exception e) {
	    			logger.fatal("error in statement close", e);
	    		}
	    		
	    		try {
	    			if(connection != null) {
	    				// Connections go back to the DatabaseManager pool instead of being closed.
	    				DatabaseManager.getInstance().freeConnection(connection);
	    			}
	    		}
	    		catch (Exception e) {
	    			logger.fatal("error in connection close", e);
	    		}
	    	}
	    }
    	
    	return map;
    }
    
    public void removeMailFromMap(long accountID) {
    	mailByAccountID.remove(accountID);
    }
	
	@Override
	public String getTableName() {
		return tableName;
	}
	
	/**
	 * Refreshes the cached accounts in place; a failure is logged and leaves the cache as far as
	 * it got.
	 */
	@Override
	public synchronized void reload(boolean reloadAll) {
		
		Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;       
        
        try {
        	String sql = "SELECT viID, viSender, viReceiver, viReceivedTime, viFileName, viReadTime,viIsDeleted"
        				 + " FROM vbVmInbox ";
        	
        	// A full reload reads only non-deleted rows, so it updates and adds messages but
        	// removes none.
        	if(reloadAll){
        		sql += " where"
        			   + "\tviIsDeleted=0";
        	}
        	else{
        		
        		// The incremental query reads rows modified at or after
        		// RepositoryManager.lastModifyTime, deleted or not, so deletions can reach the
        		// cache below.
        		sql += " where viLastModificationTime>="+RepositoryManager.lastModifyTime;
        		
        	}
        	sql += " ORDER BY viReceivedTime DESC";
      
        	connection = DatabaseManager.getInstance().getConnection();
        	stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            while(rs.next()){
            	
            	Long viID = rs.getLong("viID");
            	Long receiver = rs.getLong("viReceiver");
            	boolean isDeleted = rs.getBoolean("viIsDeleted");
            	HashMap<Long,VmMailboxDTO> map = mailByAccountID.get(receiver);
            	// Accounts that getMail hasn't loaded yet are skipped; their first getMail reads
            	// current data anyway.
            	if(map==null){

        			logger.debug("Map for this receiver is null. Returning");
            		continue;
            	}
            	VmMailboxDTO mail = map.get(viID);
            	// A message not yet cached is ignored if deleted, otherwise it gets a new DTO that
            	// is filled in below.
            	if(mail==null){

        			logger.debug("Mail of this MailID is null. Puting to map.");
        			
        			if(isDeleted==true){
        				continue;
        			}
        			
        			mail = new VmMailboxDTO();
            		map.put(viID, mail);
            	}
            	else{
            		
            		// A cached message now marked deleted is dropped instead of updated.
            		if(isDeleted==true){
            			map.remove(viID);
            			continue;
            		}
            	}
                    	
            	// Fields are overwritten in place, so maps already handed out by getMail see the
            	// update.
            	mail.setViID(rs.getLong("viID"));
            	mail.setViSender(rs.getLong("viSender"));
            	mail.setViReceiver(rs.getLong("viReceiver"));
            	mail.setViReceivedTime(rs.getLong("viReceivedTime"));
            	mail.setViFileName(rs.getString("viFileName"));
            	mail.setViReadTime(rs.getString("viReadTime"));
            }
        }
        catch(Exception e) {
            logger.fatal("repository exception!", e);
        }
        finally {
        	try {
                if(rs != null) {
                    rs.close();
                }
            }
            catch (Exception e) {
                logger.fatal("error in resultset close", e);
            }         
            
            try {
                if(stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception e) {
                logger.fatal("error in statement close", e);
            }         
            
            try {
                if(connection != null) {
                    DatabaseManager.getInstance().freeConnection(connection);
                }
            }
            catch (Exception e) {
                logger.fatal("error in connection close", e);
            }
        }
    
	}
}
