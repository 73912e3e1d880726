/*
 * Carries one module value request and its reply. It holds the numeric module IDs, a transaction
 * ID, the retry count and next try time, and the switch or module address. It also holds the
 * returned license status, grace flag and module value.
 */
package modulevalue;

public class ModuleValueDTO 
{
	
	/**
	 * Module IDs run from 1 to 14 with no gaps, so each constant is a distinct moduleID value.
	 */
	public static final int MODULE_ID_AUTO_SIGNUP=9;
	public static final int MODULE_ID_SMS_SERVER=13;
	public static final int MODULE_ID_MOBILE_TOPUP=7;
	public static final int MODULE_ID_MONEY_TRANSFER=11;
	public static final int MODULE_ID_DID_CARD=5;
	public static final int MODULE_ID_RESELLER_PARTITION=1;
	public static final int MODULE_ID_SWITCH_PARTITION=2;
	public static final int MODULE_ID_ALTERNATE_INTERFACE=3;
	public static final int MODULE_ID_CALL_SHOP=4;	 
	public static final int MODULE_ID_ADVANCED_ROUTING=6;
	public static final int MODULE_ID_MOBILE_APPS=8;
	public static final int MODULE_ID_NUMBER_PORTABILITY=10;
	public static final int MODULE_ID_IM=12;
	public static final int MODULE_ID_SWITCH_CAPACITY=14;
	
	public int tnxID ;
	public int moduleID;
	public int totalRetryCount=0;
	public long nextTryTime=-1;
	public String switchOrModuleIP;
	public int switchOrModulePort;
	
	public int licenseStatus;
	public boolean isGracePeriod;
	public int moduleValue;
	
	/**
	 * Joins tnxID, moduleID, retry count, license status and grace flag with tabs. It leaves out
	 * the address, port, nextTryTime and moduleValue.
	 */
	public String toString()
	{
		String out="";
		 out=out+"tnxID = "+tnxID;
		 out=out+"\tmoduleID = "+moduleID;
		 out=out+"\ttotalRetryCount = "+this.totalRetryCount;
		 out=out+"\tlicenseStatus = "+this.licenseStatus;
		 out=out+"\tisGracePeriod = "+this.isGracePeriod;
		
		return out;
		
	}
	
}
