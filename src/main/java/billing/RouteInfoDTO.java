/*
 * Carries the routing choice for one call leg: terminating address, credentials, protocol, and
 * route and rate identifiers. decreaseCall gives back this route's slot in the shared per-route
 * call count, SIPProcessor.totalCallByRouteID, at most once per object.
 */
package billing;

import core.ConfigurationConstants;

import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;

import util.ByteArray;

public class RouteInfoDTO {
	static Logger logger = Logger.getLogger(RouteInfoDTO.class);
	public boolean isEncoded = false;
	public boolean isNewKey = false;
	public String TerminatingIP;
	public int TerminatingPort;

	public String dialedNumber;
	public String gatewayUserName;
	public String gatewayUserPassword;

	public long terminatingClientAccountID = -1;
	public int protocolID;

	public static final int PROTOCOL_TYPE_SIP = 1;
	public static final int PROTOCOL_TYPE_H323 = 2;
	public static final int PROTOCOL_TYPE_SIGTRAN = 3;
	public static final int PROTOCOL_TYPE_SIP_I = 4;

	public static final int ROUTE_TYPE_SEQUENTIAL = 0;
	public static final int ROUTE_TYPE_PARALLAL = 1;
	/**
	 * Refers to the same array as ConfigurationConstants.byteSaverHeader, so writing into it
	 * changes the shared configuration array.
	 */
	public byte[] byteSaverHeader = ConfigurationConstants.byteSaverHeader;
	
	public boolean isDynamicKey = false;
	public long routeID = -1;
	public String terPrefix = "";
	public String terDestCode = null;
	public long terRateID = -1;
	public String pushURL = null;

	public boolean decreased;
	
	public String imei = null;
	
	public boolean isProxy = true;
	public ByteArray terCallID = null;
	
	/**
	 * The decreased flag makes this idempotent per DTO: a route at 3 calls drops to 2 on the first
	 * call and stays at 2 on later calls. The flag is set even when the route has no count, and
	 * the result is true every time.
	 */
	public synchronized boolean decreaseCall(String sessionID) {
		if(!decreased) {
			synchronized (SIPProcessor.totalCallByRouteID) {
			Integer routeCalls =  SIPProcessor.totalCallByRouteID.get(routeID);
			if(routeCalls != null) {
				// The read and the write on the shared map are done under the map's lock so that
				// different DTOs of the same route do not interleave.
				int calls = routeCalls.intValue() - 1;
				SIPProcessor.totalCallByRouteID.put(routeID, calls);
				logger.debug("decreasing call for route id:" + routeID + " for session id:" + sessionID);
				logger.debug("total call to route id:" + routeID + " after dropping current call is:" + calls);
			}
			}
			decreased = true;
		}
		return decreased;
	}

}
