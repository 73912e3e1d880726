/*
 * Declares an abstract group-chat processor thread whose concrete class,
 * im.GroupChatMsgProcessorImpl, is loaded by name and created on the first getInstance() call. The
 * queue and map fields are declared here but not set, so the subclass has to fill them. Callers
 * use getInstance(), which returns null if loading failed, and then addToQueue.
 */
package im;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

import presence.GroupChatDTO;

public abstract class GroupChatMsgProcessor extends Thread{

	static Logger logger = Logger.getLogger(GroupChatMsgProcessor.class);
	public  LinkedBlockingQueue<GroupChatDTO> m_GroupChatUpdaterQueue ;
	public ConcurrentHashMap<Long,GroupChatDTO> goupChatDTOByGroupID = null;  
	boolean running = false;
		
	static GroupChatMsgProcessor buddyAndSubscriptionUpdater;
	public static GroupChatMsgProcessor getInstance()
	{
		if(buddyAndSubscriptionUpdater == null){
			createInstance();
		}
		return buddyAndSubscriptionUpdater;
	}
	
	protected synchronized static void createInstance()
	{
		if(buddyAndSubscriptionUpdater == null)
		{
			// loads and instantiates the implementation class; on failure logs and leaves it unset for a later call
			while(true){
			try
			{
				ClassLoader loader = new Classloader();
				Class GroupChatUpdaterClass = loader.loadClass("im.GroupChatMsgProcessorImpl");
				// Class.newInstance needs an accessible no-argument constructor, and a class that
				// is not a GroupChatMsgProcessor fails the cast and is logged by the catch.
				buddyAndSubscriptionUpdater =  (GroupChatMsgProcessor)GroupChatUpdaterClass.newInstance();
				break;
			}catch (Exception e) {
				logger.error("Could not create im.GroupChatMsgProcessorImpl", e);
				break;
			}
		}
		}
	}
	

	abstract public void addToQueue(GroupChatDTO dto);
	abstract public void run();

}
