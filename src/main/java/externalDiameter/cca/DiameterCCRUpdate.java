package externalDiameter.cca;

import externalDiameter.util.DiameterUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import state.Dialog;

/**
 * Keeps the credit-control sessions of connected calls going: shortly before a call's lease ends
 * (m_ForcedEndTime) it reports the seconds used since the last report in a CCR-Update and puts
 * the newly granted seconds into didBuyingRateID, where CallAuthorizationTimer takes them as the
 * next lease (no grant ends the call). When the call's accounting stops it sends the CCR-Termination.
 */
public class DiameterCCRUpdate extends Thread
{
	static Logger logger = Logger.getLogger(DiameterCCRUpdate.class);
	private static DiameterCCRUpdate diameterCCRUpdate = null;
	public static final long CHECK_INTERVAL = 500L;
	/** how long before the lease ends the update is sent */
	public static final long UPDATE_BEFORE_LEASE_END = 10000L;

	// each connected call, with the lease end it was last updated for
	private ConcurrentHashMap<Dialog, Long> updatedLeaseEndByDialog = new ConcurrentHashMap<Dialog, Long>();

	private DiameterCCRUpdate()
	{
		setName("DiameterCCRUpdate");
		setDaemon(true);
		start();
	}

	public static DiameterCCRUpdate getInstance()
	{
		if (diameterCCRUpdate == null)
			createInstance();
		return diameterCCRUpdate;
	}

	private static synchronized void createInstance()
	{
		if (diameterCCRUpdate == null)
			diameterCCRUpdate = new DiameterCCRUpdate();
	}

	/**
	 * Takes a call that has just connected into the update schedule; use is counted from now on.
	 */
	public void fixPriorityQueue(Dialog dialog)
	{
		// ivrDuration counts the seconds already reported; 0L marks that no lease has been updated
		// yet.
		dialog.ivrDuration = 0;
		updatedLeaseEndByDialog.put(dialog, 0L);
	}

	public void run()
	{
		while (true) {
			try {
				Thread.sleep(CHECK_INTERVAL);
				// The map's key view allows removal while iterating.
				for (Dialog dialog : updatedLeaseEndByDialog.keySet()) {
					long now = System.currentTimeMillis();
					// Seconds since connect not yet reported: 100 s connected with 60 reported
					// gives 40.
					long used = (now - dialog.m_connectTime) / 1000 - dialog.ivrDuration;
					if (dialog.m_accountingStop) {
						// Removed before sending, so the termination goes out once.
						updatedLeaseEndByDialog.remove(dialog);
						DiameterUtil.getInstance().sendCCR(DiameterUtil.CC_REQUEST_TERMINATION, dialog.acctSessionID, dialog.m_UserName, dialog.m_dtmfTryCount++, used);
					} else if (dialog.m_ForcedEndTime > 0 && updatedLeaseEndByDialog.get(dialog).longValue() != dialog.m_ForcedEndTime
							&& now >= dialog.m_ForcedEndTime - UPDATE_BEFORE_LEASE_END) {
						updatedLeaseEndByDialog.put(dialog, dialog.m_ForcedEndTime);
						// Counted before the request, so the next report starts from now.
						dialog.ivrDuration += used;
						long granted = DiameterUtil.getInstance().sendCCR(DiameterUtil.CC_REQUEST_UPDATE, dialog.acctSessionID, dialog.m_UserName, dialog.m_dtmfTryCount++, used);
						// A failed or refused request (-1) grants 0, which ends the call.
						dialog.didBuyingRateID = Math.max(granted, 0);
					}
				}
			} catch (Exception e) {
				logger.fatal("Exception in Diameter update", e);
			}
		}
	}
}
