/*
 * Routes buddy-list reads and writes to one of totalTable per-table repositories, chosen by
 * subscriber ID modulo totalTable, and keeps a shared status map keyed by buddy and subscriber. A
 * lazily created singleton builds the repositories in its constructor and names each tableName
 * plus an underscore and its index. statusBySubscriberAndBuddy is static but is assigned only by
 * that constructor, so getInstance must run before the map is used.
 */
package presence;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class BuddyListRepository {
	static Logger logger = Logger.getLogger(BuddyListRepository.class);
	
	
	/**
	 * Created empty by the constructor; read here with keys of the form buddyID;subscriberID.
	 */
	public static ConcurrentHashMap<String, Integer> statusBySubscriberAndBuddy ;
	
	static BuddyListRepository buddyListRepository = null;
	String tableName = "vbBuddyList";
	
	/**
	 * Read both when the repositories are built and each time an ID is routed, so both uses must
	 * see the same value; e.g. subscriber 1234 goes to index 4, table vbBuddyList_4.
	 */
	public static int totalTable = 10;
	
	HashMap<Integer, SpecificBuddyListRepository> repoInstanceByID = null; 
	
	private BuddyListRepository() {
		
		statusBySubscriberAndBuddy = new ConcurrentHashMap<String, Integer>();
		
		repoInstanceByID = new HashMap<Integer, SpecificBuddyListRepository>();
		
		for(int i = 0; i < totalTable; i++) {
			
			SpecificBuddyListRepository repo = new SpecificBuddyListRepository(tableName + "_"+ i);
			repoInstanceByID.put(i, repo);
			
		}
	}
	
	
	/**
	 * The unlocked check skips locking once the instance exists; createBuddyListRepository checks
	 * again under the class lock, so only one instance is built.
	 */
	public static BuddyListRepository getInstance() {
		
		if(buddyListRepository == null)
			createBuddyListRepository();
		
		return buddyListRepository;
	}
	
	private static synchronized void createBuddyListRepository() {
		
		if (buddyListRepository == null)
			buddyListRepository = new BuddyListRepository();
	}
	
	public synchronized void reload(boolean reloadAll) {
	}
	
	public HashMap<Long, BuddyInfoDTO> getBuddyListBySubscriberID(long accountID) {
		
		
		// The modulo applies before the cast, as in BuddyUtil, which stores the rows in table
		// accountID % totalTable.
		int index = (int) (accountID % totalTable);
		
		SpecificBuddyListRepository repo = repoInstanceByID.get(index);
		
		// A negative accountID gives a negative index, which has no repository, so null is
		// returned.
		if(repo != null)
			return repo.getBuddyListBySubscriberID(accountID);
		else
			return null;
		
	}
	
	public synchronized int getBuddyToSubscriberStatus(long buddyID, long subscriberID) {
		
		// Key format is "buddyID;subscriberID"; a pair not in the map is not in the buddy's list,
		// which reads as deleted.
		return statusBySubscriberAndBuddy.getOrDefault(buddyID+";"+subscriberID, BuddyInfoDTO.BUDDY_STATUS_DELETED);
	}
	
	/**
	 * Routes by dto.subscriberID exactly as getBuddyListBySubscriberID does; a DTO whose index has
	 * no repository is dropped without notice.
	 */
	public void addToBuddyList(BuddyInfoDTO dto){
		
		int index = (int) (dto.subscriberID % totalTable);
		SpecificBuddyListRepository repo = repoInstanceByID.get(index);
		
		if(repo != null)
			repo.addToBuddyList(dto);
		
		
		
	}
	
	
	public String getTableName(){
		return this.tableName;
	}

}
