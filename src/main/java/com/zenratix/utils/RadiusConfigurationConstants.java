package com.zenratix.utils;

/**
 * Settings derived from the numbered configuration when it is loaded.
 */
public class RadiusConfigurationConstants
{
	/**
	 * Keys of vbConfiguration rows that RadiusConfiguration.reload copies into the fields below.
	 */
	public static final long IP_SECURITY_CHECK_KEY = 121L;
	public static final long PORTABILITY_ENABLED_KEY = 122L;

	/** 0 no check, 1 only white-listed addresses are served, 2 black-listed addresses are refused */
	public static int ipSecurityCheckValue = 0;
	/** 1 when number portability is in use */
	public static int portabilityEnabled = 0;
}
