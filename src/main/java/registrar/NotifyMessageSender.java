/*
 * Singleton that makes ten NotifyMessageSenderProcessor objects, passes notify DTOs to the shared
 * QueueManager.statusNotifyQueue and pools DatagramPackets with 2048-byte buffers.
 * getDatagramPacket takes a pooled packet or builds a new one. addToFreeQueue returns a packet to
 * the pool, up to 1000 packets.
 */
package registrar;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import presence.IMTimeOutElement;

import queuemanager.QueueManager;

import util.ByteArray;

public class NotifyMessageSender {
	
	private  static final int PACKET_SIZE = 2048;
	
	static Logger logger = Logger.getLogger(NotifyMessageSender.class);
	static NotifyMessageSender notifyMessageSender;
	
	boolean running = false;
	
	NotifySendingDTO dto;
	
	static int packetIndex = 0;
	
	DatagramPacket[] packetArray = null;
	
	ArrayList<NotifyMessageSenderProcessor> processorList = null;
	int numberOfprocessor = 5;
	
	public static final int MIN_NO_OF_PROCESSOR = 10;
	public static final int MAX_NO_OF_PROCESSOR = 50;
	public static final int QUEUE_SIZE_TO_CREATE_NEW_THREAD = 50;
	public static int currentAvailableThread = MIN_NO_OF_PROCESSOR;
	
	LinkedBlockingQueue<DatagramPacket> freePacketQueue;
	int freeQueueMaxSize = 1000;
	
	/**
	 * Static, but set in the constructor, so it stays null until getInstance is first called.
	 */
	public static ConcurrentHashMap<ByteArray, IMTimeOutElement.IM_STATE> notifyDToByCallID;

	
	public synchronized void addToQueue(NotifySendingDTO dto){
		try{
			
			QueueManager.statusNotifyQueue.offer(dto);
			// Only the map size is logged here; the DTO itself goes to the shared queue.
			logger.debug("Notify call id map size:"+ notifyDToByCallID.size());
		}
		catch(Exception ee){
			
		}
	}
	
	public void addToFreeQueue(DatagramPacket packet){
		try{
			// If the pool already holds 1000 packets, the returned one is not kept and is left for
			// the garbage collector.
			if(freePacketQueue.size()< freeQueueMaxSize){
				byte[] data = packet.getData();
				
				// restore the full buffer length before the packet is reused
				packet.setData(data,0,PACKET_SIZE);
				
				freePacketQueue.offer(packet);
			}
		}
		catch(Exception ee){
			
		}
	}
	
	private NotifyMessageSender(){
		notifyDToByCallID = new ConcurrentHashMap<ByteArray, IMTimeOutElement.IM_STATE>();
		freePacketQueue = new LinkedBlockingQueue<DatagramPacket>(); 
		processorList = new ArrayList<NotifyMessageSenderProcessor>();
		for(int i=0; i<MIN_NO_OF_PROCESSOR ; i++){
			NotifyMessageSenderProcessor processor = new NotifyMessageSenderProcessor(false);
			processorList.add(processor);
		}
	}

	public static NotifyMessageSender getInstance(){
		if(notifyMessageSender == null){
			createInstance();
		}
		return notifyMessageSender;
	}


	private static synchronized void createInstance(){
		if(notifyMessageSender==null){
			notifyMessageSender = new NotifyMessageSender();
		}		
	}  
	
	public DatagramPacket getDatagramPacket(){
		DatagramPacket packet =null;
		// The size check keeps take from waiting on an empty pool; when nothing is taken, a new
		// 2048-byte packet is made.
		if(freePacketQueue.size()>0){
			try{
				packet = freePacketQueue.take();
			}
			catch(Exception ee){
				
			}
		}
		
		if(packet == null){
			packet = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
		}
		
		return packet;
	}
	
	/**
	 * Walks processorList, so it reaches all ten processors the constructor created.
	 */
	public void shutdown(){
		for(int i =0 ; i< processorList.size(); i++){
			processorList.get(i).shutdown();
		}
	}
	
}
