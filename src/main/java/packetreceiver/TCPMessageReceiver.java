/*
 * Serves one TCP connection in its own thread. run reads whatever bytes are available, parses each
 * read as one SIPDTO with this receiver attached, and queues it; send writes replies back on the
 * same connection. The streams are opened in run, so send does nothing until run has started. The
 * static tcpMessageReciver points to the most recently constructed receiver.
 */
package packetreceiver;

import java.io.EOFException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import sipmessageparser.SIPDTO;

import util.logger.PacketLoggerDTO;

public class TCPMessageReceiver extends Thread
{
	static TCPMessageReceiver tcpMessageReciver;
	public Socket socket;
	OutputStream outputStream;
	PushbackInputStream inputStream;
	
	boolean running=false;
	static Logger logger=Logger.getLogger(TCPMessageReceiver.class);
	

	public TCPMessageReceiver(Socket p_socket)
	{
		super("TCPMessageReceiver");
		logger.debug("Message Receiver Created");
		socket=p_socket;
		tcpMessageReciver=this;
		
	}
	
	
	public void run()
	{
		running=true;
		byte[] data=new byte[10240];
		
		try
		{
			outputStream=socket.getOutputStream();
			inputStream=new PushbackInputStream(socket.getInputStream());
			// The 50 ms timeout bounds the one-byte probe read below, so an idle loop rechecks
			// running at least that often.
			socket.setSoTimeout(50);
			while(running)
			{
				try
				{
					// The loop polls available() and waits up to 50 ms in a timed one-byte read when
					// nothing is waiting, which also detects end of stream.
					int availableData=inputStream.available();
					if(availableData>0)
					{
						// Reads at most the 10240-byte array. For example, 15000 available bytes
						// give a 10240-byte read now and the remaining 4760 bytes on a later pass.
						availableData=inputStream.read(data, 0, Math.min(availableData, data.length));
						
						SIPDTO sipDto=SIPDTO.getInstance();
						logger.debug("socket local address is:"+socket.getLocalAddress().getHostAddress());
						// Here the datagram socket argument is null and this receiver is passed in
						// its place.
						sipDto.init(data,availableData,socket.getInetAddress(),socket.getPort() , null,this,false);
					
						
						// Status 0, 6 or 4 goes to the register queue; every other message goes to
						// the non-register queue, since this path has no IM queue.
						if( sipDto.m_Status.m_statusName  ==  0   || 
			        				sipDto.m_Status.m_statusName  ==  6    ||	
			        				sipDto.m_Status.m_statusName  ==  4
			        	){
        					QueueManager.m_RegisterQueue.offer(sipDto);
        			}else
        			{
        				QueueManager.m_NonRegisterQueue.offer(sipDto);
        			}
					}
					else
					{
						try
						{
							int nextByte=inputStream.read();
							if(nextByte<0)
								throw new EOFException("Connection closed by peer");
							// Pushing the probe byte back keeps it in the stream, so the next
							// available() counts it and the next full read includes it.
							inputStream.unread(nextByte);
						}catch(SocketTimeoutException te)
						{}
					}
					
					
				}catch(Exception ex)
				{
					logger.fatal("Got Exception :",ex);
					// Any failure, including end of stream from the probe, closes both streams and
					// the socket and ends the thread.
					if(socket!=null && !socket.isClosed())
					{
						try{
							inputStream.close();
							outputStream.close();
							socket.close();
						}catch(Exception e)
						{}
						socket=null;
					}
					break;
				}
				
				
			}
			
		}catch(Exception ex)
		{
			logger.fatal("Exception in getting input and out put stream",ex);
			
		}
		
	}
	
	public void halt()
	{
		// Takes effect on the next loop pass, within about 50 ms when the connection is idle.
		running=false;
	}
	
 	
	public void send(byte[] data,int length,String sessionID ,short direction)
	{
		// Decodes with the platform default charset, and the next line turns every "UDP" in the
		// whole text into "TCP".
		String message=new String(data,0,length);
		message=message.replaceAll("UDP", "TCP");
		if(outputStream!=null)
		{
			try
			{
				byte[] messageBytes=message.getBytes();
				outputStream.write(messageBytes,0,messageBytes.length);
				logger.debug("send message over tcp");
				// Only messages with a session ID are copied to the packet log queue, with both
				// endpoints read from the socket.
				if(sessionID !=null)
				{
					PacketLoggerDTO pdto=new PacketLoggerDTO();
					pdto.m_callId=sessionID;
					pdto.m_direction=direction;
					pdto.m_timeStamp=System.currentTimeMillis();
					pdto.m_remoteIP=socket.getInetAddress().getHostAddress();
					pdto.m_remotePort=socket.getPort();
					pdto.m_switchIP=socket.getLocalAddress().getHostAddress();
					pdto.m_switchPort=socket.getLocalPort();
					pdto.m_content=message.getBytes();
					QueueManager.m_packetQueue.offer(pdto);
				}
			}catch(Exception ee)
			{
				logger.fatal("Exception at sending data:",ee);
			}
		}
		
		
	}

}
