package externalDiameter.cca;

import com.zenratix.accounting.AccountingRequestDTO;

import externalDiameter.util.DiameterUtil;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Ends the credit-control sessions of calls that stopped without connecting: each record names the
 * session (Acct_Session_Id), its CC-Request-Number (accessNumberBuyingRateId) and the seconds
 * already reported (Acct_Session_Time); the CCR-Termination reports the rest of the call's time.
 */
public class DiameterCCRTermination extends Thread
{
	static Logger logger = Logger.getLogger(DiameterCCRTermination.class);
	private static DiameterCCRTermination diameterCCRTermination = null;
	public LinkedBlockingQueue<AccountingRequestDTO> diameterCCRTerminationQueue = new LinkedBlockingQueue<AccountingRequestDTO>();

	private DiameterCCRTermination()
	{
		setName("DiameterCCRTermination");
		setDaemon(true);
		// Starts in the constructor, so getInstance is enough to run it; as a daemon it does not
		// keep the JVM alive.
		start();
	}

	public static DiameterCCRTermination getInstance()
	{
		if (diameterCCRTermination == null)
			createInstance();
		return diameterCCRTermination;
	}

	private static synchronized void createInstance()
	{
		if (diameterCCRTermination == null)
			diameterCCRTermination = new DiameterCCRTermination();
	}

	public void run()
	{
		while (true) {
			try {
				AccountingRequestDTO accDTO = diameterCCRTerminationQueue.take();
				// Whole seconds of the call less those already reported, never negative: 95.5 s
				// connected with 60 reported sends 35.
				long used = Math.max(0, (accDTO.h323_disconnect_time - accDTO.h323_connect_time) / 1000 - accDTO.Acct_Session_Time);
				DiameterUtil.getInstance().sendCCR(DiameterUtil.CC_REQUEST_TERMINATION, accDTO.Acct_Session_Id, accDTO.User_Name, (int) accDTO.accessNumberBuyingRateId, used);
			} catch (Exception e) {
				logger.fatal("Exception at sending CCR-Termination", e);
			}
		}
	}
}
