/*
 * Runs one background thread that takes accounting records from a queue and sends each as a RADIUS
 * Accounting-Request through RadiusUtil's client. The constructor starts the thread, so the first
 * getInstance call begins consuming, and producers then call addToQueue. shutdown clears the
 * running flag and interrupts the blocking take so the loop ends.
 */
package externalRadius.accounting;

import com.zenratix.accounting.AccountingRequestDTO;

import externalRadius.util.RadiusUtil;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;

/**
 * Sends the accounting records of calls to the RADIUS server, in queue order: an
 * Accounting-Request Start when a call connects (status 1, or 5 for a forwarded call) and a Stop
 * (status 2) with the call's duration when it ends.
 */
public class RadiusAccountRequestSender extends Thread
{
	static Logger logger = Logger.getLogger(RadiusAccountRequestSender.class);
	private static RadiusAccountRequestSender sender = null;
	private LinkedBlockingQueue<AccountingRequestDTO> accountingQueue = new LinkedBlockingQueue<AccountingRequestDTO>();
	private boolean running;

	private RadiusAccountRequestSender()
	{
		setName("RadiusAccountRequestSender");
		running = true;
		start();
	}

	public static RadiusAccountRequestSender getInstance()
	{
		if (sender == null)
			createInstance();
		return sender;
	}

	private static synchronized void createInstance()
	{
		if (sender == null)
			sender = new RadiusAccountRequestSender();
	}

	public void addToQueue(AccountingRequestDTO accDTO)
	{
		// The queue has no set capacity, so offer returns at once and does not wait for the
		// sender.
		accountingQueue.offer(accDTO);
	}

	public void run()
	{
		while (running) {
			try {
				// Blocks until a record arrives; the interrupt from shutdown ends this wait, and
				// the loop then rechecks running.
				AccountingRequestDTO accDTO = accountingQueue.take();
				// Only status 2 is sent as Stop; any other value, such as 1 or 5, is sent as
				// Start.
				boolean stop = accDTO.Acct_Status_Type == 2;
				AccountingRequest request = new AccountingRequest(accDTO.User_Name, stop ? AccountingRequest.ACCT_STATUS_TYPE_STOP : AccountingRequest.ACCT_STATUS_TYPE_START);
				addAttribute(request, "Acct-Session-Id", accDTO.callID);
				addAttribute(request, "Calling-Station-Id", accDTO.Calling_Station_Id);
				addAttribute(request, "Called-Station-Id", accDTO.Called_Station_Id_Out != null ? accDTO.Called_Station_Id_Out : accDTO.Called_Station_Id_In);
				addAttribute(request, "NAS-IP-Address", accDTO.nas_IP_Address);
				// Integer division of the time difference, e.g. 125400 − 5000 gives "120".
				if (stop)
					addAttribute(request, "Acct-Session-Time", String.valueOf((accDTO.h323_disconnect_time - accDTO.h323_connect_time) / 1000));
				RadiusPacket response = RadiusUtil.getInstance().account(request);
				logger.debug("RADIUS accounting " + (stop ? "stop" : "start") + " for call id:" + accDTO.callID + " answered with code " + response.getPacketType());
			} catch (InterruptedException e) {
			} catch (Exception e) {
				// The failure is logged and the loop goes on with the next record.
				logger.fatal("Exception at sending RADIUS accounting", e);
			}
		}
	}

	private void addAttribute(AccountingRequest request, String name, String value)
	{
		// Null or empty values leave the attribute out of the request.
		if (value != null && value.length() > 0)
			request.addAttribute(name, value);
	}

	public void shutdown()
	{
		running = false;
		interrupt();
	}
}
