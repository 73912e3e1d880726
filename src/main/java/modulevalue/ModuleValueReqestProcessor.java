/*
 * Provides one shared request processor thread whose concrete class is loaded by name at run time
 * through the native-backed Classloader. getInstance creates it on first use: createInstance binds
 * the static UDP socket to the configured local listening address, then loads and instantiates the
 * implementation. Subclasses supply run, shutdown and the lookup of a ModuleValueDTO by module ID
 * and switch address.
 */
package modulevalue;

import core.ConfigurationConstants;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

public  abstract class ModuleValueReqestProcessor extends Thread 
{
	
	static Logger logger=Logger.getLogger(ModuleValueReqestProcessor.class);
	static ModuleValueReqestProcessor instance=null;
	
	public static DatagramSocket socket=null;
	
	static void createSocket()
	{
		
		try
		{
			 socket = new DatagramSocket(ConfigurationConstants.localConfigListeningPort,InetAddress.getByName(ConfigurationConstants.localConfigListeningIP));
			 logger.debug("local config listening started at ip:"+ConfigurationConstants.localConfigListeningIP+" and port:"+ConfigurationConstants.localConfigListeningPort);
		}catch(Exception ee)
		 {
			 logger.fatal("Exception at creating config listening socket at ip:"+ConfigurationConstants.orgBindIPStr+" and port:"+ConfigurationConstants.localConfigListeningPort);
			 logger.fatal("Exiting...");
			 // A failure to bind ends the whole process with exit status 0.
			 System.exit(0);
		 }
		
	}
	
	public static ModuleValueReqestProcessor getInstance()
	{
		try
		{
			// This unsynchronized check skips the lock once the instance exists; createInstance
			// checks again under the lock, so two threads cannot both create one.
			if(instance ==null)
			{
				createInstance();
			}
			return instance;
		}catch(Exception ee)
		{
			logger.fatal("Exception at creating instance:",ee);
			logger.debug("returning null");
			return null;
		}
	}
	
	
	protected static synchronized void createInstance()
	{
		if(instance==null)
		{
			// The socket is bound once, before the loop, so failed load attempts never rebind it.
			createSocket();
			// keep retrying until the implementation class is loaded
			while(true)
			{
				try
				{
					ClassLoader loader=new Classloader();
					Class moduleValueReqestProcessorClass=loader.loadClass("modulevalue.ModuleValueRequestProcessorImplementation");
					instance=(ModuleValueReqestProcessor)moduleValueReqestProcessorClass.newInstance();
					break;
				}catch(Exception ex)
				{
					// There is no pause or retry limit, so the calling thread stays in this loop,
					// holding the class lock, until loading succeeds.
					logger.fatal("Exception in loading class data:",ex);
					
				}
			}
		}
	}

	
	public abstract void run();
	public abstract void shutdown() ;
	public abstract ModuleValueDTO getValueDTOByModuleID(int moduleID,String switchIP,int switchPort);
	

}
