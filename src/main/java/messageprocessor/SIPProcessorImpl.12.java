package messageprocessor;
import billing.RouteInfoDTO;
import client.ClientRepository;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import factory.MessageFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import media.MediaMsgProcessor;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;
import sipmessageparser.SdpConnection;
import sipmessageparser.SdpMedia;

import state.Dialog;
import timers.TimeOutElement;
import timers.TimerManager;
import util.ByteArrayBuffer;
import util.MediaUtils;
import util.MessageUtil;

/**
 * Call-count bookkeeping, RTP stream teardown, video media negotiation and the
 * 200 OK sent toward the terminating side.
 */
public class SIPProcessorImpl extends SIPProcessor
{	
	private static Logger logger = Logger.getLogger(SIPProcessorImpl.class);

	private DatagramPacket  packet; 
	private byte[] sdpBuffer;
	private byte[] mediaProxyMessageBuffer;
	
	/** counts one more running call for each client in the list */
	@Override
	public void increaseTotalCallsForClient(ArrayList<RateAndLeaseDetailsDTO>  rateAndLeaseDTOList)
	{
		// A null list is logged and ignored. An empty list changes nothing.
		if(rateAndLeaseDTOList == null)
		{
		    logger.debug("list is null");
			return;
		}
		
		for(int i = 0;i<rateAndLeaseDTOList.size();i++)
		{
			long clientAccountID = ((RateAndLeaseDetailsDTO)rateAndLeaseDTOList.get(i)).m_accountID;
			
			// A client with no entry counts from 0, so its first call stores 1.
			Integer totalCall = totalCallByClientID.get(clientAccountID);
			int calls = 0;
			if(totalCall !=null)
				calls = totalCall;
			logger.debug("total call running for client :"+ClientRepository.getInstance().getClient(clientAccountID).getCustomerID()+" is:"+calls);
			totalCallByClientID.put(clientAccountID,calls+1);
		}
	}

	@Override
	public void decreaseTotalCallsForClient(ArrayList<RateAndLeaseDetailsDTO> rateAndLeaseDTOList)
	   {
	     if (rateAndLeaseDTOList == null) {
	       logger.debug("  list is null");

	       return;
	     }

	     for (int i = 0; i < rateAndLeaseDTOList.size(); i++) {
	       long clientAccountID = ((RateAndLeaseDetailsDTO)rateAndLeaseDTOList.get(i)).m_accountID;

	       Integer totalCall = (Integer)this.totalCallByClientID.get(Long.valueOf(clientAccountID));

	       // The count is never lowered below 0, and clients with no entry are skipped. Extra
	       // decreases do nothing.
	       if ((totalCall != null) && (totalCall.intValue() > 0)) {
	         this.totalCallByClientID.put(Long.valueOf(clientAccountID), Integer.valueOf(totalCall.intValue() - 1));

	         logger.debug("total  running after dropping current calls  :" + ClientRepository.getInstance().getClient(clientAccountID).getCustomerID() + " is:" + (totalCall.intValue() - 1));
	       }
	     }
	   }
	/**this will stop media transmission for a certain Session **/
	@Override
	public synchronized void stopRtpTrasmission(Dialog p_Dialog,byte[] p_mediaProxyBuffer)
	{
		stopRtpTrasmission(p_Dialog,p_mediaProxyBuffer,false);
	}
	
	/**this will stop media transmission for a certain Session formOrg is true if request from original call**/
	public synchronized void stopRtpTrasmission(Dialog p_Dialog,byte[] p_mediaProxyBuffer,boolean p_fromOrg)
	{
		try
		{
		   // A dialog with no originating audio proxy port never had media set up, so no stop
		   // message is sent.
		   if(p_Dialog.callOriginatingMediaProxyAudioPort == null)
		   {
			   return;
		   }
		   // A conference leg asks for a drop using the host dialog's table key (attribute 124)
		   // and flags whether the request came from the originating call (127: 1 or 0). An
		   // ordinary call sends a plain stop (type 3) keyed by its own table key.
		   if(p_Dialog.confereceHostCallID != null)
		   {
			   logger.debug("sending drop from confernece call");
			   MediaUtils.prepareMessage(p_mediaProxyBuffer,117);
			   Dialog hostDialog = QueueManager.m_TerTable.get(p_Dialog.confereceHostCallID);
			   MediaUtils.addAttribute(124,hostDialog.orgTableKey.arr,0,
				   hostDialog.orgTableKey.length,mediaProxyMessageBuffer);
			   MediaUtils.addAttribute(127,(p_fromOrg?1:0),mediaProxyMessageBuffer);
			   int length = MediaUtils.addAttribute(8, p_Dialog.orgTableKey.arr, p_Dialog.orgTableKey.offset, p_Dialog.orgTableKey.length, mediaProxyMessageBuffer);
			   MediaMsgProcessor.getInstance().send(mediaProxyMessageBuffer, length, p_Dialog.mediaAddress, p_Dialog.mediaProxyPort);
		   }
		   else
		   {
			   MediaUtils.prepareMessage(p_mediaProxyBuffer,3);
		       int mediaMessageLength = MediaUtils.addAttribute(8, p_Dialog.orgTableKey.arr, p_Dialog.orgTableKey.offset, p_Dialog.orgTableKey.length, p_mediaProxyBuffer);
		       MediaMsgProcessor.getInstance().send(p_mediaProxyBuffer, mediaMessageLength, p_Dialog.mediaAddress, p_Dialog.mediaProxyPort);
		   }
		}
		catch(Exception ex)
		{
			// Failures are logged and not rethrown, so call teardown goes on even if the media
			// proxy message cannot be built or sent.
			logger.fatal("Exception for session ID:"+p_Dialog.acctSessionID , ex);
		}
	}
	
	/**
	 * Reads a re-INVITE SDP, tells the media proxy to start (202) or stop (203) video on proxied
	 * routes, stores video endpoints on non-proxied routes, and answers with a 200 OK toward the
	 * other side. All exceptions are logged here.
	 */
	void startAndStopVideo(Dialog p_Dialog ,boolean fromTer,SIPDTO p_SipDTO)
	{
		try
		{
			byte[] audioPort = null;
			byte[] videoPort = null;
			int orgAudioMediaPort = 0;
			int videoMediaPort = 0;
			boolean mediaChanged = false;
			byte[] conIP = null;
			int mediaIpType = 6;
			int videoPortType = 22;
			// The attribute types depend on direction. The terminating side uses IP type 6 and
			// video port type 22, and the originating side uses 4 and 23.
			if(!fromTer)
			{
				  mediaIpType = 4;
				  videoPortType = 23;
			}
			boolean proxyMedia = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute).isProxy;
			if(p_SipDTO.m_SdpMessage.m_headerSdpConnectionList.size()>0)
			{
				// Only the last c= line is used as the media address for both audio and video.
				SdpConnection sdpCon = p_SipDTO.m_SdpMessage.m_headerSdpConnectionList.get(p_SipDTO.m_SdpMessage.m_headerSdpConnectionList.size()-1);
				conIP = new byte[sdpCon.m_AddressLength];
				System.arraycopy(p_SipDTO.m_data, sdpCon.m_Address, conIP, 0,sdpCon.m_AddressLength);
				int videoMediaIndex = -1;
				for(int i=0;i<p_SipDTO.m_SdpMessage.m_headerSdpMediaList.size();i++)
				{
					SdpMedia sdpMedia = p_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(i);
					byte[] mediaType =    MessageUtil.copy(p_SipDTO.m_data, sdpMedia.m_mediaType, sdpMedia.m_mediaTypeLength);
					if(Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaAudio))
					{
						audioPort =  MessageUtil.copy(p_SipDTO.m_data,sdpMedia.m_mediaPort,sdpMedia.m_mediaPortLength);
						orgAudioMediaPort = (int)MessageUtil.byteToLong(audioPort);
						mediaChanged = true;
					}
					else if(Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaVideo))
					{
						logger.debug("found media type video");
						videoPort =  MessageUtil.copy(p_SipDTO.m_data,sdpMedia.m_mediaPort,sdpMedia.m_mediaPortLength);
						videoMediaPort = (int)MessageUtil.byteToLong(videoPort);
						mediaChanged = true;
						videoMediaIndex = i;
					}	
				}
				// Only proxied routes ask the media proxy to open or close a video stream.
				// Non-proxied routes just record the ports below.
				if(proxyMedia ) // if this route is proxied media
				{
				// A video port of 0, or no m=video line at all, is treated as video switched off.
				if(videoMediaPort > 0)
				{
					logger.debug("got request for video call");
					int mediaMessageLength;
					MediaUtils.prepareMessage(mediaProxyMessageBuffer,202);
					MediaUtils.addAttribute(videoPortType,videoMediaPort,mediaProxyMessageBuffer);
					MediaUtils.addAttribute(mediaIpType, p_SipDTO.m_data,
							sdpCon.m_Address, sdpCon.m_AddressLength, mediaProxyMessageBuffer);
					SdpMedia sdpMedia = p_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(videoMediaIndex);
					for(int i = 0 ; i< sdpMedia.m_payloadList.size() ;i++)
					{
						int[] couple = sdpMedia.m_payloadList.get(i);
						MediaUtils.addAttribute(26,p_SipDTO.m_data,couple[0],couple[1],mediaProxyMessageBuffer);
					}
					// The originating audio port is sent only when the offer came from the
					// originating side.
					if(!fromTer)
						MediaUtils.addAttribute(5,orgAudioMediaPort,mediaProxyMessageBuffer);
					mediaMessageLength = MediaUtils.addAttribute(8, p_Dialog.orgTableKey.arr, p_Dialog.orgTableKey.offset, p_Dialog.orgTableKey.length, mediaProxyMessageBuffer);
					logger.debug("Sending request to create video thread to  Media:"+p_Dialog.mediaAddress);
					MediaMsgProcessor.getInstance().send(mediaProxyMessageBuffer, mediaMessageLength, p_Dialog.mediaAddress, p_Dialog.mediaProxyPort);
				}
				else
				{
					logger.debug("video is off..");
 					// A stop request is sent only if a terminating video port was recorded
 					// earlier. Clearing both proxy ports first also keeps the video m= line out of
 					// a later 200 OK to the terminating side.
 					if(p_Dialog.m_TerVideoPort != null)
 					{
 						logger.debug("request to get stop video call...");
						MediaUtils.prepareMessage(mediaProxyMessageBuffer,203);
						p_Dialog.m_OrgMediaProxyPort = null;
						p_Dialog.m_TerMediaProxyPort= null;
						int mediaMessageLength = MediaUtils.addAttribute(8, p_Dialog.orgTableKey.arr, p_Dialog.orgTableKey.offset, p_Dialog.orgTableKey.length, mediaProxyMessageBuffer);
						logger.debug("Sending request to create vidoe thread to  Media:"+p_Dialog.mediaAddress);
						MediaMsgProcessor.getInstance().send(mediaProxyMessageBuffer, mediaMessageLength, p_Dialog.mediaAddress, p_Dialog.mediaProxyPort);					
 					}
				}
			  }
				// Without a media proxy, the far side's video port and connection IP are stored on
				// the dialog for the opposite leg: an offer from the originating side fills the
				// Ter fields, and one from the terminating side fills the Org fields.
				if(videoMediaPort > 0  && !proxyMedia) // it is not proxy media
				{
					if(!fromTer)
					{
						p_Dialog.m_TerVideoPort = videoPort;
						p_Dialog.m_TerMediaProxyIP = conIP;
					}
					else
					{
						p_Dialog.m_OrgVideoPort = videoPort;
						p_Dialog.m_OrgMediaProxyIP = conIP;	
					}
				}
			}
			// A request from the terminating side is answered toward the originating side, and one
			// from the originating side is answered toward the terminating side. In both cases a
			// reply goes out only if an audio or video m= line was found.
			if(fromTer)
			{
				logger.debug("sedning ok to src for media changed..");
				if(mediaChanged)
				{
					try
					{
						logger.debug("media proxy ip before :"+ new String(p_Dialog.m_OrgMediaProxyIP));
						MessageFactory.getInstance().createResponseToOrg(p_SipDTO, p_Dialog, 200, packet, sdpBuffer,DeclareHeaderValue.m_sdpAttributeSendRecv);
					iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, packet, p_Dialog.acctSessionID, (short) 2);
        			 
        	    	// The same packet is queued for retransmission 500 ms from now in
        	    	// INVITE_OK_SENT state, so the 200 OK is resent until the timer entry is
        	    	// cleared.
        	    	TimerManager.getTimerQueue(500).offer( new TimeOutElement(p_Dialog, packet, Dialog.ProxyState.INVITE_OK_SENT, TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT, (System.currentTimeMillis()+500L),p_Dialog.m_CurrentRoute,(short) 2,p_Dialog.orgSenderSocket));
					}catch(Exception ee)
					{
						logger.fatal("Exception at sending 200 ok to org:",ee);
					}
				}
			}
			else
			{
				if(mediaChanged)
				{
					logger.debug("from src media changed ...so sending 200 ok to ter");
					//send 200 ok to ter
					try
					{
					createAndSend200MessageToTer(p_Dialog,p_SipDTO);
					}catch(Exception e)
					{
						logger.debug("Exception at creating packet",e);
					}
				}
			}
		}catch(Exception ee)
		{
			logger.fatal("Exception at starting and stoping video:",ee);
		}
	}

	/**
	 * Builds the 200 OK for the terminating leg by hand from the dialog's terminating-side
	 * Call-ID, tags, branch and CSeq. The SDP advertises the terminating media proxy IP and ports,
	 * with codecs and rtpmap lines copied from the received SDP.
	 */
	private void createAndSend200MessageToTer(Dialog p_Dialog,SIPDTO p_SipDTO) 
	{
		logger.debug("at create and send 200 ok to ter");
		String terUser = new String(p_Dialog.m_TerToUserName);
		String fromUser = new String(p_Dialog.m_UserName);
		StringBuilder response = new StringBuilder();
		
		RouteInfoDTO routeInfo = null;
		// routeInfo stays null when the dialog has no routes, and the From line below dereferences
		// it.
		if(p_Dialog.m_Routes != null)
				routeInfo = p_Dialog.m_Routes.get(p_Dialog.m_CurrentRoute);
		
		String message = "SIP/2.0 200 OK\r\n"+
			"Via: SIP/2.0/UDP "+ConfigurationConstants.terBindIPStr+":"+new String(ConfigurationConstants.terBindPort)+";branch="+new String(p_Dialog.m_TerBranch)+"\r\n"+
			"From: \""+routeInfo.dialedNumber+"\" <sip:"+routeInfo.dialedNumber+"@"+routeInfo.TerminatingIP+":"+routeInfo.TerminatingPort+">;tag="+new String(p_Dialog.m_TerToTag)+"\r\n"+
			"To: <sip:"+fromUser+"@"+ConfigurationConstants.terBindIPStr+":"+new String(ConfigurationConstants.terBindPort)+">"+";tag="+new String(p_Dialog.m_TerFromTag)+"\r\n"+
			"Call-Id: "+p_Dialog.m_TerCallID.toString()+"\r\n"+
			"Contact: \""+terUser+"\" <sip:"+terUser+"@"+ConfigurationConstants.terBindIPStr+":"+new String(ConfigurationConstants.terBindPort)+">\r\n"+
			"Max-Forwards: 70\r\n"+
			"CSeq: "+new String(p_Dialog.m_TerCSeq) +" INVITE\r\n"+
			"Content-Type: application/sdp\r\n";

			String sdp = "v=0\r\n"+
		  			     "o=- 22469580 22469580 IN IP4 "+new String(p_Dialog.m_TerMediaProxyIP)+"\r\n"+
		  			 	 "s="+ new String(iTelSwitchApplication.session)+"\r\n"+
		  			     "c=IN IP4 "+new String(p_Dialog.m_TerMediaProxyIP)+"\r\n"+
		  			     "t=0 0\r\n";
			 
			 for(int i=0;i<p_SipDTO.m_SdpMessage.m_headerSdpMediaList.size();i++)
			 {
				 SdpMedia sdpMedia = p_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(i);
				byte[] mediaType =    MessageUtil.copy(p_SipDTO.m_data, sdpMedia.m_mediaType, sdpMedia.m_mediaTypeLength);
				if(Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaAudio))
				{
					sdp+="m=audio "+ new String(p_Dialog.m_TerMediaProxyPort) +" RTP/AVP";
					int payLoadSize = sdpMedia.m_payloadList.size();
					for(int ii = 0 ; ii<payLoadSize;ii++)
					{
						int[] couple = sdpMedia.m_payloadList.get(ii);
						sdp += " "+new String(p_SipDTO.m_data,couple[0],couple[1]);
					}
			
					sdp+="\r\n";
					int arrSize =  sdpMedia.m_SdpMediaAttribute.m_headerSdpMediaAttributeRtpmap.size();
					for(int ii = 0 ;ii<arrSize;ii++)
					{
						int[] couple =  sdpMedia.m_SdpMediaAttribute.m_headerSdpMediaAttributeRtpmap.get(ii);
						sdp+="a=rtpmap:"+new String(p_SipDTO.m_data,couple[0],couple[1])+" "+new String(p_SipDTO.m_data,couple[2],couple[3])+"\r\n";
					}
				}
				else if(Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaVideo) && p_Dialog.m_TerMediaProxyPort != null)
				{
					sdp+="m=video "+ new String(p_Dialog.m_TerVideoPort) +" RTP/AVP";
					int payLoadSize = sdpMedia.m_payloadList.size();
					for(int ii = 0 ; ii<payLoadSize;ii++)
					{
						int[] couple = sdpMedia.m_payloadList.get(ii);
						sdp += " "+new String(p_SipDTO.m_data,couple[0],couple[1]);
					}
			
					sdp+="\r\n";
					int arrSize =  sdpMedia.m_SdpMediaAttribute.m_headerSdpMediaAttributeRtpmap.size();
					for(int ii = 0 ;ii<arrSize;ii++)
					{
						int[] couple =  sdpMedia.m_SdpMediaAttribute.m_headerSdpMediaAttributeRtpmap.get(ii);
						sdp+="a=rtpmap:"+new String(p_SipDTO.m_data,couple[0],couple[1])+" "+new String(p_SipDTO.m_data,couple[2],couple[3])+"\r\n";
					}
				}
			 }
			// Content-Length is taken from the SDP text alone, after every m= and a=rtpmap line
			// has been appended, so the header must be built last and placed between the headers
			// and the body.
			String contentLength = "Content-Length: "+sdp.length()+"\r\n\r\n";

			response.append(message);
			response.append(contentLength);
			response.append(sdp);
			logger.debug("sending response to ter:"+response.toString());
			byte[] resp;
			try
			{
				resp = response.toString().getBytes();
				// The shared packet buffer is overwritten and its length set to the new response,
				// so the packet is reused for each reply.
				ByteArrayBuffer responsebuffer = new ByteArrayBuffer(packet.getData());
				responsebuffer.append(resp);
				packet.setLength(resp.length);
				packet.setPort(routeInfo.TerminatingPort);
				packet.setAddress(InetAddress.getByName(routeInfo.TerminatingIP));
				logger.debug("Packet sending data:"+new String(packet.getData(),0,resp.length));
				iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, packet, p_Dialog.acctSessionID, (short) 3);
	 
				iTelSwitchApplication.sendSignalMessage(p_Dialog.orgSenderSocket, packet, p_Dialog.acctSessionID, (short) 3);
			}catch(Exception ee)
			{
			 logger.fatal("Exception at sending packet",ee);
			}
	}
}
