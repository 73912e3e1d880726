package conf;

import java.util.HashMap;

/**
 * Stores the video conference information
 */
public class VideoConfDTO {
	public long groupID;
	public long conferenceID;
	public int joinedMemberCount;
	public long initiationTime;
	public long startTime;
	public long endTime;
	public String initiator;
	/**
	 * 0 means single and 1 means guided.
	 */
	public int conftype=0;//0=single,1=guided
	
	//Stores the member and status of member
	public HashMap<String,MemberDTO>statusByMember=new HashMap<String,MemberDTO>();
	public VideoConfDTO(){
		// The count starts at 1, presumably for the initiator, and joined members add to it.
		this.joinedMemberCount=1;
	}

}
