/*
 * Receives UDP datagrams on a given socket in its own thread, parses each into a SIPDTO and routes
 * it to one of three QueueManager queues. One data array and one DatagramPacket are reused for
 * every receive. The loop runs until shutdown closes the socket; the blocked receive then throws,
 * and the catch block stops the thread.
 */
package packetreceiver;

import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import sipmessageparser.DeclareHeaderValue;
import sipmessageparser.SIPDTO;

import util.MessageUtil;

public class ExternalRegistrarReceiver extends Thread 
{
    private boolean       running;
    private DatagramSocket socket = null;
    private Logger logger=Logger.getLogger(ExternalRegistrarReceiver.class);
    /**
     * Passed to SIPDTO.init for every packet; it stays false unless a caller sets it.
     */
    public boolean dynamicKey=false;
    byte[] buffer=null;
    public ExternalRegistrarReceiver(DatagramSocket udpSocket)
    {
        running = true;
        socket=udpSocket;
        buffer=new byte[2048];
    }



    public void run()
    {
        byte[]                   data = new byte[2048];
        DatagramPacket           packet = new DatagramPacket(data, data.length);
        while(running)
        {
        	try
        	{
        		 socket.receive(packet);
        		 int length=packet.getLength();
        		 // Datagrams of 16 bytes or fewer are dropped without parsing.
        		 if(length > 16)
        		 {
        			SIPDTO sipDto=SIPDTO.getInstance();
        			sipDto.init(data,length,packet.getAddress(),packet.getPort() , socket,null,dynamicKey);
        			// When multiterminality is off, the parsed IMEI is cleared before the message
        			// is queued.
        			if(!iTelSwitchApplication.allowMultiterminality)
        		     { 
        			  sipDto.m_imeiNumber=null;
        			 }
        			
        			// invite/re-invite, subscribe, register, publish and update go to the register queue
        			if( sipDto.m_Status.m_statusName  !=  0   && 
        				sipDto.m_Status.m_statusName  !=  6   && 
        				sipDto.m_Status.m_statusName  !=  4   && 
        				sipDto.m_Status.m_statusName  !=  5   &&
        				sipDto.m_Status.m_statusName  !=  10   &&
        				sipDto.m_Status.m_statusName  !=  11  &&
	            		!MessageUtil.equals(DeclareHeaderValue.m_methodSubscribe,0,
	            				DeclareHeaderValue.m_methodSubscribe.length,sipDto.m_data,
	            				sipDto.m_HeaderCseq.m_Method,sipDto.m_HeaderCseq.m_MethodLength)&& 
	    	          	!MessageUtil.equals(DeclareHeaderValue.m_methodRegister,0,
	    	          			DeclareHeaderValue.m_methodRegister.length,sipDto.m_data,sipDto.m_HeaderCseq.m_Method,
	    	          			sipDto.m_HeaderCseq.m_MethodLength)
	    	          	&& sipDto.m_Status.m_statusName !=7 &&
	    	          	!MessageUtil.equals(DeclareHeaderValue.m_methodUpdate,0,
		    	          			DeclareHeaderValue.m_methodUpdate.length,sipDto.m_data,sipDto.m_HeaderCseq.m_Method,
		    	          			sipDto.m_HeaderCseq.m_MethodLength)	    	           
        			){
        				// Of the messages that pass the check above, status 12 or a CSeq method
        				// equal to m_methodMessage goes to the IM queue. Every other one goes to
        				// the non-register queue, stamped with its push time.
        				if(sipDto.m_Status.m_statusName == 12 ||
		    	          	 MessageUtil.equals(DeclareHeaderValue.m_methodMessage,0,
			    	          			DeclareHeaderValue.m_methodMessage.length,sipDto.m_data,sipDto.m_HeaderCseq.m_Method,
			    	          			sipDto.m_HeaderCseq.m_MethodLength)){
        					QueueManager.m_IMMessageQueue.offer(sipDto);
        				}else{
        				sipDto.queuePushTime=System.currentTimeMillis();
        				QueueManager.m_NonRegisterQueue.offer(sipDto);
        				}
        			}else
        			{
        				// Reached when the status is 0, 4, 5, 6, 7, 10 or 11, or when the CSeq
        				// method matches subscribe, register or update.
        				QueueManager.m_RegisterQueue.offer(sipDto);
        			}
        			
        		 }
        	}
        	catch (Exception e) 
        	{
        		// After shutdown the socket is closed or null, so the failed receive ends the
        		// loop; any other error is logged and receiving continues.
        		if(socket==null || socket.isClosed())
        		{
        			running=false;
        		}else
        		{
        			logger.fatal("Error in receiving UDP packet:",e);
        		}
        	}
         }
    }
    
    public void shutdown()
    {
    	running=false;
    	try
    	{
    		if(socket!=null && !socket.isClosed())
    		{
    			socket.close();
    		}
    	}catch(Exception e)
    	{}
    	// Setting the field to null also stops run: a receive on the null socket throws, and the
    	// catch sees socket == null.
    	socket=null;
    	
    }
       
}
