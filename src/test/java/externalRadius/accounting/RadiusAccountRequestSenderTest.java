package externalRadius.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusServer;

import com.zenratix.accounting.AccountingRequestDTO;

import core.ConfigurationConstants;

/**
 * Accounting start and stop of a call reach a RADIUS server on 127.0.0.1:15610.
 */
class RadiusAccountRequestSenderTest
{
	@Test
	void startAndStopReachTheServer() throws Exception
	{
		LinkedBlockingQueue<AccountingRequest> received = new LinkedBlockingQueue<AccountingRequest>();
		RadiusServer server = new RadiusServer() {
			public String getSharedSecret(InetSocketAddress client)
			{
				return "secret6000";
			}

			public String getUserPassword(String userName)
			{
				return null;
			}

			public RadiusPacket accountingRequestReceived(AccountingRequest request, InetSocketAddress client) throws org.tinyradius.util.RadiusException
			{
				received.add(request);
				return super.accountingRequestReceived(request, client);
			}
		};
		server.setListenAddress(InetAddress.getByName("127.0.0.1"));
		server.setAcctPort(15610);
		server.start(false, true);
		File config = File.createTempFile("server", ".cfg");
		try (FileWriter out = new FileWriter(config)) {
			out.write("radiusServerIP=127.0.0.1\nradiusAcctPort=15610\nradiusSharedSecret=secret6000\n");
		}
		String configFile = ConfigurationConstants.configFile;
		ConfigurationConstants.configFile = config.getPath();
		try {
			AccountingRequestDTO start = new AccountingRequestDTO();
			start.Acct_Status_Type = 1;
			start.User_Name = "6001";
			start.Calling_Station_Id = "6001";
			start.Called_Station_Id_Out = "6002";
			start.nas_IP_Address = "127.0.0.1";
			start.callID = "call-6001@127.0.0.1";
			start.h323_connect_time = 1000000;
			AccountingRequestDTO stop = start.clone();
			stop.Acct_Status_Type = 2;
			stop.h323_disconnect_time = 1061500;
			RadiusAccountRequestSender.getInstance().addToQueue(start);
			RadiusAccountRequestSender.getInstance().addToQueue(stop);

			AccountingRequest request = received.poll(10, TimeUnit.SECONDS);
			assertEquals(AccountingRequest.ACCT_STATUS_TYPE_START, request.getAcctStatusType());
			assertEquals("call-6001@127.0.0.1", request.getAttributeValue("Acct-Session-Id"));
			assertEquals("6002", request.getAttributeValue("Called-Station-Id"));
			request = received.poll(10, TimeUnit.SECONDS);
			assertEquals(AccountingRequest.ACCT_STATUS_TYPE_STOP, request.getAcctStatusType());
			assertEquals("call-6001@127.0.0.1", request.getAttributeValue("Acct-Session-Id"));
			assertEquals("61", request.getAttributeValue("Acct-Session-Time"));
		} finally {
			server.stop();
			ConfigurationConstants.configFile = configFile;
			config.delete();
		}
	}
}
