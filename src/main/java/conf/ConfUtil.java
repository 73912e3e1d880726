/*
 * Persists video conferences and their members in the vbConfCall and vbConfCallDetails tables, and
 * reloads unfinished ones at run time. insertConf assigns the conference id from a sequence,
 * writes the conference row and then one row per member through insertMember, which needs that id.
 * updateConfStatus later writes start time, end time and member status. getRunningConfDetails
 * rebuilds VideoConfDTO objects and registers them in QueueManager.conferenceMapByGroupID. Every
 * method takes a connection from DatabaseManager, logs and swallows exceptions, and frees the
 * connection in finally.
 */
package conf;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import queuemanager.QueueManager;

public class ConfUtil {
	static Logger logger= Logger.getLogger(ConfUtil.class);
	
	public void insertConf(VideoConfDTO dto){
		Connection cn=null;
	    try{
	    	cn = DatabaseManager.getInstance().getConnection();
	    	String sql="insert into  vbConfCall(ccID,ccGroupID,ccInitiatorID,ccConfSetupTime,ccConfType) values(?,?,?,?,?)";
	    	PreparedStatement ps=cn.prepareStatement(sql);
	    	// The id is generated before the insert and stored on the dto, so the insertMember
	    	// calls below can reference it.
	    	dto.conferenceID=databasemanager.DatabaseManager.getInstance().getNextSequenceId("vbConfCall");
	    	ps.setLong(1,dto.conferenceID);
	    	ps.setLong(2,dto.groupID);
	   	    // The initiator is stored as the pin's account id, or -1 when no pin matches
	   	    // dto.initiator.
	   	    long initiatorID=-1;
	   	    PinDTO pinDTO=PinRepository.getInstance().getPinByPinNO(dto.initiator);
	   	    if(pinDTO!=null)
	   	    	initiatorID=pinDTO.pinAccountID;
	   	    ps.setLong(3,initiatorID);
	   	    ps.setLong(4,dto.initiationTime);
	   	   ps.setInt(5,dto.conftype);
	   	    ps.executeUpdate();
	   	    ps.close();
	   	    // Each member is written on its own connection while this one is still held. A failure
	   	    // in one member is logged inside insertMember and does not stop the rest, but if the
	   	    // conference insert throws, no members are written.
	   	    if(dto.statusByMember.size()>0){
	   	    	Iterator<String>it=dto.statusByMember.keySet().iterator();
	   	    	while(it.hasNext()){
	   	    		String member=it.next();
	   	    		MemberDTO memDTO=(MemberDTO)dto.statusByMember.get(member);
	   	    		insertMember(dto,memDTO);
	   	    	}
	   	    }
	    	
	    }catch(Exception ee){
	    	logger.fatal("Exception at inserting conference to db",ee);
	    }finally{
	    	if(cn!=null)
				try {
					databasemanager.DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception e) {
					
				}
	    }
	}
	
	/** Writes one member row of the conference (its id must be set). */
	public void insertMember(VideoConfDTO dto,MemberDTO memDTO){
		Connection cn=null;
		try{
			cn = DatabaseManager.getInstance().getConnection();
			String sql="insert into vbConfCallDetails(ccdID,ccdConfID,ccdMemberID,ccdMemberStatus,ccdMemberJoinedType) values(?,?,?,?,?)";
			PreparedStatement ps=cn.prepareStatement(sql);
			// Each detail row gets its own sequence id, and ccdMemberJoinedType is filled from
			// videoStaus.
			ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbConfCallDetails"));
			ps.setLong(2,dto.conferenceID);
			ps.setLong(3,memDTO.memberID);
			ps.setInt(4,memDTO.memeberStatus);
			ps.setInt(5,memDTO.videoStaus);
			ps.executeUpdate();
			ps.close();
		}catch(Exception ee){
			logger.fatal("Exception at inserting conference member to db",ee);
		}finally{
			if(cn!=null)
				DatabaseManager.getInstance().freeConnection(cn);
		}
	}
	
	public void updateConfStatus(VideoConfDTO dto,MemberDTO memDTO){
		  Connection cn=null;
		   Statement stmt = null;
		    try{
		    	cn = databasemanager.DatabaseManager.getInstance().getConnection();	    	
		    	stmt = cn.createStatement();
		    	String sql=null;
		    	// Both times are written on every call, so a dto whose endTime is still 0 keeps
		    	// the conference visible to getRunningConfDetails.
		    	sql="update vbConfCall set ccCallStartTime="+dto.startTime+" ,ccCallEndTime="+dto.endTime+" where ccID="+dto.conferenceID;
		    	stmt.executeUpdate(sql);
		    	// With a null member only the conference row changes.
		    	if(memDTO!=null){
		   	    	sql=" update vbConfCallDetails set ccdMemberStatus="+memDTO.memeberStatus+" where ccdConfID="+dto.conferenceID+" and ccdMemberID="+memDTO.memberID;
		    	stmt.executeUpdate(sql);
		    	}
		    }catch(Exception ee){
		    	logger.fatal("Exception at updating  conference status db",ee);
		    }finally{
		    	if(stmt!=null){
		    		try {
		    			stmt.close();
					} catch (Exception e) {
					}
		    	}
		    	if(cn!=null)
					try {
						databasemanager.DatabaseManager.getInstance().freeConnection(cn);
					} catch (Exception e) {
						
					}
		    }

	}
	
	public void getRunningConfDetails(){
		   Connection cn = null;
		   Statement stmt = null;
		   try{
			   cn = DatabaseManager.getInstance().getConnection();	    	   
		   stmt = cn.createStatement();
		   long currentTime=System.currentTimeMillis();
		   // Comma-separated ids for the IN clause, e.g. conferences 12 and 15 give 12,15.
		   String confID="";
		   boolean addComma=false;
		   // only conferences set up within the last hour
		   String sql="select ccID,ccGroupID,ccConfSetupTime,ccCallStartTime,ccConfType,ccInitiatorID from vbConfCall where ccCallEndTime=0 and ccConfSetupTime>"+(currentTime-3600000L);
		   ResultSet rs = stmt.executeQuery(sql);
		   HashMap<Long,VideoConfDTO>confDTOByConfID=new HashMap<Long,VideoConfDTO>();
		   while (rs.next()) {
			   VideoConfDTO confDTO=new VideoConfDTO();
			   confDTO.conferenceID=rs.getLong(1);
			   confDTO.groupID=rs.getLong(2);
			   confDTO.initiationTime=rs.getLong(3);
			   confDTO.startTime=rs.getLong(4);
			   confDTO.conftype=rs.getInt(5);
			   PinDTO pinDTO=PinRepository.getInstance().getPinByAccountID(rs.getLong(6));
			   if(pinDTO!=null)
				   confDTO.initiator=pinDTO.pinNO;
			   if(addComma==true){
				   confID+=",";
			   }
			   confID+=confDTO.conferenceID;
			   addComma=true;
			   // A later conference with the same group id replaces the earlier one in this shared
			   // map, while both stay in confDTOByConfID.
			   QueueManager.conferenceMapByGroupID.put(confDTO.groupID,confDTO);
			   confDTOByConfID.put(confDTO.conferenceID,confDTO);	   
		   }
		   rs.close();
		   // The member query is skipped when no conference matched.
		   if(!confID.isEmpty()){
			  sql="select ccdConfID,ccdMemberID,ccdMemberStatus,ccdMemberJoinedType from vbConfCallDetails where ccdConfID in ( "+confID+")";
			  rs = stmt.executeQuery(sql);
			  while (rs.next()) {
				  long conferecneID=rs.getLong(1);
				  long memberID=rs.getLong(2);
				  PinDTO pinDTO=PinRepository.getInstance().getPinByAccountID(memberID);
				  // Members whose account id has no pin are skipped, since statusByMember is keyed
				  // by pin number.
				  if(pinDTO==null)
						  continue;
				  VideoConfDTO confDTO=confDTOByConfID.get(conferecneID);
				  MemberDTO memDTO=new MemberDTO();
				  memDTO.memberID=memberID;
				  memDTO.memeberStatus=rs.getInt(3);
				  memDTO.videoStaus=rs.getInt(4);
				  confDTO.statusByMember.put(pinDTO.pinNO,memDTO);
				  // joinedMemberCount starts at 1 from the VideoConfDTO constructor, so two joined
				  // members give 3.
				  if(memDTO.memeberStatus==MemberDTO.STATUS_JOINED){
					  confDTO.joinedMemberCount++;
				  }
			  }
			  rs.close();
		   }
		}catch(Exception ee){
			logger.fatal("Exception at getting current running conferences",ee);
		}finally{
			if(stmt!=null)
				try {
					stmt.close();
				} catch (Exception e) {
					
				}
			if(cn!=null)
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception e) {
					
				}
		}
	}

}
