package externalRadius.util;

import core.ConfigurationConstants;

import externalRadius.accounting.RadiusAccountRequestSender;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;

/**
 * The RADIUS services of external auth type 1: the client of the accounting server named in the
 * configuration file (radiusServerIP, radiusAcctPort, radiusSharedSecret).
 */
public class RadiusUtil
{
	static Logger logger = Logger.getLogger(RadiusUtil.class);
	private static RadiusUtil radiusUtil = null;
	private RadiusClient radiusClient;

	private RadiusUtil()
	{
		try {
			Properties prop = ConfigurationConstants.readConfigFile();
			// A missing property makes trim throw. The error is only logged and radiusClient stays
			// null, so every later account call throws.
			radiusClient = new RadiusClient(prop.getProperty("radiusServerIP").trim(), prop.getProperty("radiusSharedSecret").trim());
			radiusClient.setAcctPort(Integer.parseInt(prop.getProperty("radiusAcctPort").trim()));
			logger.debug("RADIUS accounting server: " + radiusClient.getHostName() + ":" + radiusClient.getAcctPort());
		} catch (Exception e) {
			logger.fatal("Exception at reading the RADIUS server settings", e);
		}
	}

	public static RadiusUtil getInstance()
	{
		if (radiusUtil == null)
			createInstance();
		return radiusUtil;
	}

	private static synchronized void createInstance()
	{
		if (radiusUtil == null)
			radiusUtil = new RadiusUtil();
	}

	/**
	 * Sends the request (with the client's retries) and returns the server's answer.
	 */
	public RadiusPacket account(AccountingRequest request) throws Exception
	{
		return radiusClient.account(request);
	}

	public void shutdownAllRadiusServerice()
	{
		// If no sender exists yet, getInstance builds and starts one just so it can be stopped.
		RadiusAccountRequestSender.getInstance().shutdown();
		// This is null when the settings could not be read.
		if (radiusClient != null)
			radiusClient.close();
	}
}
