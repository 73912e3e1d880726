package externalDiameter.cca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import core.ConfigurationConstants;
import externalDiameter.util.DiameterUtil;
import state.Dialog;
import testsupport.Db;

/**
 * A call's credit-control session with the stand-in server (stubs/DiameterCreditControlServer.java
 * on 127.0.0.1:15620, granting 90 seconds): initial grant, update before the lease ends, termination.
 */
class DiameterCCRUpdateTest
{
	@Test
	void grantsReachTheCallAndTheSessionEnds() throws Exception
	{
		Process server = new ProcessBuilder("java", "stubs/DiameterCreditControlServer.java", "15620", "90").redirectErrorStream(true).start();
		LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;)
					lines.add(line);
			} catch (Exception e) {
			}
		}).start();
		File config = File.createTempFile("server", ".cfg");
		try (FileWriter out = new FileWriter(config)) {
			out.write("diameterServerIPAndPort=127.0.0.1:15620\ndiameterOriginHost=switch.test\ndiameterOriginRealm=test\ndiameterDestinationRealm=test\n");
		}
		String configFile = ConfigurationConstants.configFile;
		ConfigurationConstants.configFile = config.getPath();
		try {
			assertEquals("listening on 15620", lines.poll(30, TimeUnit.SECONDS));
			Dialog dialog = new Dialog(null);
			dialog.acctSessionID = "6200;1";
			dialog.m_UserName = "6200";
			assertEquals(90, DiameterUtil.getInstance().sendCCRInitial(dialog));
			assertEquals(90000, dialog.actualDuration);
			assertEquals("CCR type=1 number=0 used=0 session=switch.test;6200;1", lines.poll(10, TimeUnit.SECONDS));

			// connected 2 s ago, lease ends in 5 s: the update goes out at once
			dialog.m_connectTime = System.currentTimeMillis() - 2000;
			dialog.m_ForcedEndTime = dialog.m_connectTime + 7000;
			DiameterCCRUpdate.getInstance().fixPriorityQueue(dialog);
			assertTrue(Db.waitFor(() -> dialog.didBuyingRateID == 90));
			assertEquals("CCR type=2 number=1 used=2 session=switch.test;6200;1", lines.poll(10, TimeUnit.SECONDS));

			dialog.m_accountingStop = true;
			assertTrue(lines.poll(10, TimeUnit.SECONDS).startsWith("CCR type=3 number=2 used="));
		} finally {
			server.destroy();
			ConfigurationConstants.configFile = configFile;
			config.delete();
		}
	}
}
