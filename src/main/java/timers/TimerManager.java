/*
 * Holds process-wide timer state in static fields: blocking queues of timeout elements chosen by a
 * timeout value, a map of queues keyed by timeout, a queue of notification timeouts, and a
 * min-heap of dialogs for call duration. The heap is private and is reached only through the two
 * synchronized static methods, which share the class lock. The queues are blocking queues and are
 * handed out to callers. getTimerQueue maps each fixed timeout value to its own queue and logs and
 * returns null for any other value.
 */
package timers;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import presence.IMTimeOutElement;

import state.Dialog;

public class TimerManager
{
	/**
	 * Operation codes passed to heapOperation to pick the heap action.
	 */
	public static final int HEAP_PEEK = 0;
	public static final int HEAP_REMOVE = 1;
	public static final int HEAP_FIX = 2;
	public static final int HEAP_ADD = 3;
	
	private static Logger logger = Logger.getLogger(TimerManager.class);
	
	private static LinkedBlockingQueue<TimeOutElement> firstLevelTimeOutQueue = new LinkedBlockingQueue<TimeOutElement>();
	private static LinkedBlockingQueue<TimeOutElement> secondLevelTimeOutQueue = new LinkedBlockingQueue<TimeOutElement>();
	private static LinkedBlockingQueue<TimeOutElement> thirdLevelTimeOutQueue = new LinkedBlockingQueue<TimeOutElement>();
	private static LinkedBlockingQueue<TimeOutElement> forthLevelTimeOutQueue = new LinkedBlockingQueue<TimeOutElement>();
	private static LinkedBlockingQueue<TimeOutElement> fifthLevelTimeOutQueue = new LinkedBlockingQueue<TimeOutElement>();
	private static LinkedBlockingQueue<TimeOutElement> mediaPortTimeOutQueue = new LinkedBlockingQueue<TimeOutElement>();
	private static LinkedBlockingQueue<TimeOutElement> sixthLevelTimeOutQueue = new LinkedBlockingQueue<TimeOutElement>();
	private static LinkedBlockingQueue<TimeOutElement> callBackDelayedCallTimeOutQueue = new LinkedBlockingQueue<TimeOutElement>();
	
	// Heap specific to call duration
	private static MinHeap durationHeap = new MinHeap();
	
	// notification timer
	public static LinkedBlockingQueue<IMTimeOutElement> m_NotifyTimeOutQueue = new LinkedBlockingQueue<IMTimeOutElement>();
	
	/**
	 * Read by getPinTimerQueue, which returns null for a timeout with no entry.
	 */
	public static HashMap<Integer , LinkedBlockingQueue<TimeOutElement>> pinTimerQueueByTimeOut = new HashMap<Integer, LinkedBlockingQueue<TimeOutElement>>();

	// dedicated queue for ringing timeout
	private static LinkedBlockingQueue<TimeOutElement> ringingTimeOutQueue = new LinkedBlockingQueue<TimeOutElement>();
	
	/**
	 * Only HEAP_REMOVE and HEAP_PEEK return a dialog and ignore p_Dialog. HEAP_FIX and HEAP_ADD
	 * act on p_Dialog and return null. An unknown code does nothing and also returns null.
	 */
	public synchronized static Dialog heapOperation(Dialog p_Dialog, int operation)
	{
		switch (operation) {
			case HEAP_REMOVE:
				return durationHeap.remove();
				
			case HEAP_PEEK:
				return durationHeap.peek();

			case HEAP_FIX:
				durationHeap.fixHeap(p_Dialog);
				break;
				
			case HEAP_ADD:
				durationHeap.add(p_Dialog);
				break;
				
			default:
		}
		return null;
	}

	public synchronized static int getDurationHeapSize()
	{
		return durationHeap.size();
	}
	
	public static LinkedBlockingQueue<TimeOutElement> getPinTimerQueue (int timeout) {
		return pinTimerQueueByTimeOut.get(timeout);
	}
	
	/**
	 * For example, 1000 returns secondLevelTimeOutQueue, while 3000 matches no case and falls to
	 * the default branch.
	 */
	public static LinkedBlockingQueue<TimeOutElement> getTimerQueue(int timeout)
	{
		switch (timeout){
			case 400:
			{
				return mediaPortTimeOutQueue;
			}
			case 500:
			{
				return firstLevelTimeOutQueue;
			}
			case 1000:
			{
				return secondLevelTimeOutQueue;
			}
			case 2000:
			{
				return thirdLevelTimeOutQueue;
			}
			case 4000:
			{
				return forthLevelTimeOutQueue;
			}
			case 8000:
			{
				return fifthLevelTimeOutQueue;
			}
			case 16000:
			{
				return sixthLevelTimeOutQueue;
			}

			default :
			{
				// these timeouts are not compile-time constants, so they are checked here
				if (timeout == TimerConstants.CALL_BACK_CALL_DELAYED_INVITE)
				{
					return callBackDelayedCallTimeOutQueue;
				}
				if (timeout == TimerConstants.RINGING_TIMEOUT)
				{
					return ringingTimeOutQueue;
				}
				// Callers receive null here, so any value outside the listed cases must be handled
				// by the caller.
				logger.fatal("getTimerQueue called with invalid timeout value:"+timeout);
				return null;
			}
		}
	}
}
