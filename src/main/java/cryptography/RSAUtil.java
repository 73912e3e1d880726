package cryptography;

import client.ClientDTO;
import presence.GroupChatDTO;

/**
 * RSA for end-to-end IM keys of clients and group chats; implemented by RSAUtilImplementation.
 */
public abstract class RSAUtil {
	/**
	 * Results go into arrays the caller supplies, which must be large enough to hold them.
	 */
	public abstract int encryptMessage(byte[] message, ClientDTO dto, byte[] encrptedMessage, int encryptionBit);

	public abstract int decryptMessage(byte[] cypher, int dataLength, ClientDTO dto, byte[] plainText);

	public abstract void generateKey(ClientDTO clientDTO, int encryptionBitLength);

	public abstract void generateKeyForGroupChat(GroupChatDTO groupDTO, int encryptionBitLength);
}
