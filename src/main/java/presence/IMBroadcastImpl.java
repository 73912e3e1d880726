package presence;

import core.ConfigurationConstants;

import java.net.DatagramPacket;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import util.ByteArray;
import util.MessageUtil;

/**
 * Sends the operator broadcasts (vbIMBroadCastInfo rows due and not expired) to their recipients
 * (vbIMBroadCastHistory rows) as IMs from the broadcast's caller ID, checked every few seconds
 * while sendBroadCastMessage is on. A recipient that is offline gets a push, and the message when
 * it publishes; delivery is recorded on its history row.
 */
public class IMBroadcastImpl extends IMBroadcast
{
	static Logger logger = Logger.getLogger(IMBroadcastImpl.class);
	private static final long CHECK_INTERVAL = 5000L;
	private IMUtil imUtil = new IMUtil();
	/**
	 * One packet carries every delivery this thread makes.
	 */
	private DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);

	public IMBroadcastImpl()
	{
		setName("IMBroadcast");
	}

	public void run()
	{
		running = true;
		while (running)
		{
			try
			{
				if (ConfigurationConstants.sendBroadCastMessage)
				{
					for (IMBrodcastInfoDTO info : imUtil.getPendingBroadcastMessageInfoDTO())
						send(info);
				}
				// The sleep runs even while broadcasting is off. shutdown's interrupt wakes it,
				// and the loop then sees running false.
				Thread.sleep(CHECK_INTERVAL);
			}
			catch (InterruptedException e)
			{
			}
			catch (Exception e)
			{
				logger.fatal("Exception at sending broadcast messages:", e);
			}
		}
	}

	private void send(IMBrodcastInfoDTO info)
	{
		// The row is marked as trying before any recipient is sent to, and as sent with the count
		// afterwards.
		imUtil.updateBroadCastInfoStateOnDB(info.ID, BROADCAST_STATE_TRYING, 0);
		int sent = 0;
		for (int clientID : imUtil.getRecipientsList(info))
		{
			PinDTO pin = PinRepository.getInstance().getPinByAccountID(clientID);
			// A recipient without a PIN is skipped and not counted.
			if (pin == null)
				continue;
			MessageInfoDTO dto = new MessageInfoDTO();
			dto.imbroadcastInfoID = info.ID;
			dto.srcUser = new ByteArray(info.srcCallerID.getBytes());
			dto.terUser = new ByteArray(pin.pinNO.getBytes());
			dto.terClientID = clientID;
			dto.message = info.messageContent.getBytes();
			dto.timeStamp = ("" + System.currentTimeMillis()).getBytes();
			dto.tertableKey = new ByteArray(MessageUtil.pickCallID());
			dto.terFromTag = MessageUtil.pickTag();
			// This is recorded before delivery, so the history row holds the Call-ID the device
			// will answer on.
			imUtil.updateBroadcastHistoryTerCallID(dto.tertableKey, info.ID, clientID);
			IMProcessorImplementation.deliver(dto, packet);
			sent++;
		}
		imUtil.updateBroadCastInfoStateOnDB(info.ID, BROADCAST_STATE_SENT, sent);
	}

	public void shutdown()
	{
		running = false;
		interrupt();
	}
}
