package registrar;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

import presence.GroupChatDTO;

import util.ByteArray;

/**
 * Callers reach only getInstance and these abstract methods; the concrete class is found by name
 * at runtime.
 */
public abstract class GroupChatUpdater extends Thread {
	
	static Logger logger = Logger.getLogger(GroupChatUpdater.class);
	public LinkedBlockingQueue<GroupChatDTO> m_GroupChatUpdaterQueue = null;
	
	public ConcurrentHashMap<Long, GroupChatDTO> goupChatDTOByGroupID = null;
	
	boolean running = false;
	
	static GroupChatUpdater buddyAndSubscriptionUpdater;

	public static GroupChatUpdater getInstance(){
		if(buddyAndSubscriptionUpdater == null){
			createInstance();
		}
		return buddyAndSubscriptionUpdater;
	}

	// loads the implementation class by name; a failure is logged and a later call tries again
	protected static synchronized void createInstance(){
		if(buddyAndSubscriptionUpdater== null){
			// The loop ends when loading and instantiation succeed or fail, and it holds the class
			// lock meanwhile, so any other createInstance caller waits as well.
			while(true){
				try{
					ClassLoader loader = new Classloader();
					Class GroupChatUpdaterClass = loader.loadClass("registrar.GroupChatUpdaterImplementation");
					buddyAndSubscriptionUpdater = (GroupChatUpdater) GroupChatUpdaterClass.newInstance();
					return;
				}
				catch (Exception e){
					logger.error("Could not create GroupChatUpdater implementation", e);
					return;
				}
			}
		}		
	}   
	
	@Override
	public abstract void run();
	
	public abstract void addToQueue(GroupChatDTO groupChatDTO);
	
    public abstract GroupChatDTO getGroupChatDTO(long groupID);
    
    public abstract void createGroupUpdateMessage(byte[] data, ByteArray callID, String groupFullName, GroupChatDTO groupChatDTO, int packetTypeResponse, byte[] messageID) ;
}
