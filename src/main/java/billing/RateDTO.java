package billing;

/**
 * A rate of a rate plan (vbRate): ratePerMin is charged per minInSecond seconds, and the billed
 * seconds are rounded up to whole pulses.
 */
public class RateDTO {
	public long rateID;
	public String destCode;
	public double ratePerMin;
	/**
	 * The seconds that ratePerMin covers, e.g. 60 for a price per minute.
	 */
	public int minInSecond;
	public int pulse;
}
