package com.zenratix;

/**
 * A switch node known by its signalling IP and port (vbSharedSecret).
 */
public class SharedSecretDTO {
	/**
	 * The ssID of the node's row, copied as is.
	 */
	public long sharedSecretID;
}
