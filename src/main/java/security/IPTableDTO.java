/*
 * One queued firewall action for a single address. It defaults to BLOCK.
 */
package security;

public class IPTableDTO {
	
	public static final int BLOCK = 1;
	public static final int ALLOW = 2;
	public String iP;
	public int actionType = BLOCK;
}
