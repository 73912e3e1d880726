/*
 * Holds one account's profile picture bytes and the hash compared on reload.
 */
package presence;

public class ProfilePictureDTO {
    public byte[] profilePicture;
    public byte[] profilePicHash;
}
