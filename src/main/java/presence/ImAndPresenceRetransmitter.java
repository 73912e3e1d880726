package presence;

import core.iTelSwitchApplication;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import timers.TimerManager;

/**
 * Retransmits the NOTIFY and MESSAGE requests queued in TimerManager.m_NotifyTimeOutQueue until
 * they are answered or out of tries, doubling the wait after each try (at most 4 s).
 */
public class ImAndPresenceRetransmitter extends Thread {
	static Logger logger = Logger.getLogger(ImAndPresenceRetransmitter.class);
	private static ImAndPresenceRetransmitter retransmitter = null;
	public static final long MAX_RETRANSMISSION_INTERVAL = 4000L;
	private static final long FIRST_RETRANSMISSION_INTERVAL = 400L;
	private boolean running;

	private ImAndPresenceRetransmitter() {
		setName("ImAndPresenceRetransmitter");
	}

	public static ImAndPresenceRetransmitter getInstance() {
		if (retransmitter == null) {
			createInstance();
		}
		return retransmitter;
	}

	private static synchronized void createInstance() {
		if (retransmitter == null) {
			retransmitter = new ImAndPresenceRetransmitter();
		}
	}

	public void run() {
		running = true;
		PriorityQueue<IMTimeOutElement> pending = new PriorityQueue<IMTimeOutElement>(Comparator.comparingLong(IMTimeOutElement::getTimeOut));
		while (running) {
			try {
				IMTimeOutElement next = pending.peek();
				// Waits until the earliest pending timeout, or 1 s when nothing is pending; an
				// overdue element gives a negative wait, which becomes 0 so poll returns at once.
				long wait = next == null ? 1000L : next.getTimeOut() - System.currentTimeMillis();
				IMTimeOutElement element = TimerManager.m_NotifyTimeOutQueue.poll(Math.max(wait, 0L), TimeUnit.MILLISECONDS);
				if (element != null) {
					pending.add(element);
					// A new element only joins the heap; the wait is worked out again on the next
					// pass, so an element due sooner than the current head is honoured.
					continue;
				}
				long now = System.currentTimeMillis();
				while (pending.peek() != null && pending.peek().getTimeOut() <= now) {
					element = pending.poll();
					// An element is dropped when it needs no more tries or its retransmit returns
					// false.
					if (element.requiresRetransmit() && retransmit(element)) {
						// The shift needs retransmissionCount >= 1, which retransmit has just
						// ensured. With count 1, 2, 3 and 4 the wait is 400, 800, 1600 and 3200
						// ms; count 5 would give 6400, capped at 4000.
						element.setTimeOut(now + Math.min(FIRST_RETRANSMISSION_INTERVAL << (element.retransmissionCount - 1), MAX_RETRANSMISSION_INTERVAL));
						pending.add(element);
					}
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
				logger.fatal("Exception in IM and presence retransmission", e);
			}
		}
	}

	/**
	 * A NOTIFY goes again as it was sent (its answer clears the pending state); a MESSAGE is
	 * resent by its element to the receiver's current address.
	 */
	private boolean retransmit(IMTimeOutElement element) {
		if (element.state != IMTimeOutElement.IM_STATE.IM_NOTIFY_SEND) {
			return element.retransmit();
		}
		element.retransmissionCount++;
		iTelSwitchApplication.sendSignalMessage(element.m_senderSocket, element.packet, null, element.retransmitDirection);
		return true;
	}

	public void shutdown() {
		running = false;
		// The interrupt wakes a blocked poll, so the loop sees running == false without waiting
		// out the timeout.
		interrupt();
	}
}
