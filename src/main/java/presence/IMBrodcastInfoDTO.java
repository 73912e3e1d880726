package presence;

/**
 * One operator broadcast message waiting to be sent (a vbIMBroadCastInfo row).
 */
public class IMBrodcastInfoDTO {
	/**
	 * The vbIMBroadCastInfo row ID, under which state and history are updated.
	 */
	public int ID;
	public String srcCallerID;
	public String messageContent;
	public int countryID;
	public byte userStatusType;
}
