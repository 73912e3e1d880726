/*
 * Holds the text templates for payment and charge descriptions and for push messages, as mutable
 * static strings. A static initializer runs once when the class loads and may replace five of the
 * push texts from a properties file. The description templates and the pack-share push text are
 * never overridden. Uppercase words such as AMOUNT, MSISDN and TIMESTAMP stay literal here, since
 * no code in this class substitutes them.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PaymentDescriptionUtil {

	public static String PAYMENT_GENERAL = "Payment: General";
	public static String CHARGE_CALLS = "Charge: Calls";
	public static String CHARGE_SMS = "Charge: SMS";
	public static String CHARGE_PRODUCT = "Charge: Product";

	/**
	 * The slash-separated templates from here to PACKAGE_MANUAL_ACTIVATION_DESC have no key in
	 * push.properties, so they always keep these values.
	 */
	public static String INITIAL_CREDIT_DESCRIPTION = "Initial Credit/MSISDN/AMOUNT";
	public static String RECHARGE_BY_RECHARGE_CARD_DESCRIPTION = "Paid with topup: VOUCHER_SERIAL/Credit Purchase/AMOUNT";

	public static String ACCOUNT_RECHARGE_BY_POSITIVE_AMOUNT_DESCRIPTION = "Positive Credit/CUSTOM_TEXT/MSISDN/AMOUNT/TIMESTAMP";
	public static String ACCOUNT_RECHARGE_BY_NEGATIVE_AMOUNT_DESCRIPTION = "Negative Credit/CUSTOM_TEXT/MSISDN/AMOUNT/TIMESTAMP";
	public static String BALANCE_TRANSFERRED_DESCRIPTION = "Sent Credit/To: MSISDN/AMOUNT/TIMESTAMP";
	public static String BALANCE_RECEIVED_DESCRIPTION = "Received Credit/From: MSISDN/AMOUNT/TIMESTAMP";
	public static String ONLINE_PAYMENT_DESCRIPTION = "GATEWAY/Credit Purchase/AMOUNT/TRANSACTION_ID";

	public static String PACK_BY_RECHARGE_CARD_DESC = "Paid with topup: CARD_SERIAL_NO/Pack Purchase/PACKAGE_NAME/PACKAGE_ID";
	public static String PACKAGE_ACTIVATION_DESC = "Package activation payment: PACKAGE_NAME";
	public static String PACKAGE_BUY_BY_GATEWAY_POSITIVE_ENTRY_DESC = "GATEWAY/Pack Purchase/PACKAGE_NAME/PACKAGE_ID/TRANSACTION_ID";
	public static String PACKAGE_BUY_SINGTEL_DESC = "";
	public static String PACKAGE_SHARE_SENT_TO_DESC = "Sent Pack/To: CUSTOMER_ID/PACKAGE_NAME/PACKAGE_ID/TIMESTAMP";
	public static String PACKAGE_SHARE_RECEIVED_FROM_DESC = "Received Pack/From: CUSTOMER_ID/PACKAGE_NAME/PACKAGE_ID/TIMESTAMP";
	public static String ONLINE_PAYMENT_REFUND_DESCRIPTION = "GATEWAY/AMOUNT/TRANSACTION_ID";
	public static String ONLINE_PAYMENT_PACKAGE_REFUND_DESCRIPTION = "GATEWAY/PACKAGE_ID/PACKAGE_NAME/TRANSACTION_ID";
	public static String PACKAGE_MANUAL_ACTIVATION_DESC = "Manual Pack/CUSTOM_TEXT/MSISDN/PACKAGE_NAME/PACKAGE_ID/TIMESTAMP";
	
	

	public static String BALANCE_TRANSFER_PUSH_DESC = "You have received AMOUNT from MSISDN. The credit has been applied to your account.";
	public static String PACKAGE_REFUND_PUSH_DESC = "We have removed PACKAGE_NAME from your Nimbus Voice account and have processed refund of AMOUNT back to your source of payment. You should receive the refund in 10-12 business days.";
	public static String CREDIT_REFUND_PUSH_DESC = "We have deducted AMOUNT from your Nimbus Voice account and have processed refund of AMOUNT back to your source of payment. You should receive the refund in 10-12 business days.";
	public static String PACKAGE_SHARE_PUSH_CONTENT = "You have received PACKAGE_NAME from MSISDN. The pack has been applied to your account.";
	public static String PACKAGE_BUY_PUSH_CONTENT = "Your purchase of PACKAGE_NAME has been successful. The pack has been applied to your account.";
	public static String CREDIT_BUY_PUSH_CONTENT = "Your purchase of Nimbus Voice Global Credits \ufffd $ AMOUNT has been successful. The credit has been applied to your account.";

	/**
	 * Property keys read from push.properties. PACKAGE_BUY_PUSH_DESC and CREDIT_BUY_PUSH_DESC hold
	 * key names, not texts; they feed PACKAGE_BUY_PUSH_CONTENT and CREDIT_BUY_PUSH_CONTENT.
	 */
	public static final String BALANCE_TRANSFER_PUSH_DESC_PARAM = "BALANCE_TRANSFER_PUSH";
	public static final String PACKAGE_REFUND_PUSH_DESC_PARAM = "PACKAGE_REFUND_PUSH";
	public static final String CREDIT_REFUND_PUSH_DESC_PARAM = "CREDIT_REFUND_PUSH";
	public static final String PACKAGE_BUY_PUSH_DESC = "PACKAGE_BUY_PUSH";
	public static final String CREDIT_BUY_PUSH_DESC = "CREDIT_BUY_PUSH";

	// Overrides the push texts from push.properties next to the classes directory, if present
	static {
		Logger logger = Logger.getLogger("PaymentDescriptionUtil");
		URL url = PaymentDescriptionUtil.class.getProtectionDomain().getCodeSource().getLocation();
		String configPath = url.getPath();
		// Cuts the path after the first "classes" plus its trailing separator: "/srv/app/classes/"
		// has "classes" at index 9, and 9 + 8 = 17 keeps the whole string before "push.properties"
		// is appended. Without "classes", indexOf gives -1 and only the first seven characters are
		// kept.
		configPath = configPath.substring(0, configPath.indexOf("classes") + 8) + "push.properties";
		Properties prop = null;
		String val;
		FileInputStream fin = null;
		try {
			prop = new Properties();
			File appFile = new File(configPath);
			// A missing file is not an error, and every field keeps its compiled-in default.
			if (appFile.exists()) {
				fin = new FileInputStream(configPath);
				prop.load(fin);

				// Each key applies only when present, but a line with an empty value still
				// replaces the default with an empty string.
				val = prop.getProperty(BALANCE_TRANSFER_PUSH_DESC_PARAM);
				if (val != null) {
					BALANCE_TRANSFER_PUSH_DESC = val;
				}

				val = prop.getProperty(PACKAGE_REFUND_PUSH_DESC_PARAM);
				if (val != null) {
					PACKAGE_REFUND_PUSH_DESC = val;
				}

				val = prop.getProperty(CREDIT_REFUND_PUSH_DESC_PARAM);
				if (val != null) {
					CREDIT_REFUND_PUSH_DESC = val;
				}

				val = prop.getProperty(PACKAGE_BUY_PUSH_DESC);
				if (val != null) {
					PACKAGE_BUY_PUSH_CONTENT = val;
				}

				val = prop.getProperty(CREDIT_BUY_PUSH_DESC);
				if (val != null) {
					CREDIT_BUY_PUSH_CONTENT = val;
				}
			}

		} catch (Exception ex) {
			logger.fatal("Exception in reading configuration file :", ex);
		}

		// The stream is closed outside the try, so it is released whether loading succeeded or
		// threw.
		if(fin!=null)
		{
			try
			{
				fin.close();
			}
			catch(Exception e)
			{
				logger.fatal("Error while closing configuration file:"+e.getMessage(), e);
			}
			finally
			{
				if(fin!=null)
				{
					try
					{
						fin.close();
					}
					catch(Exception e){logger.fatal("Error while closing configuration file:"+e.getMessage(), e);}
				}
			}
		}
	}

}
