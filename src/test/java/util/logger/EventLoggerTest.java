/*
 * Starts the event logger, puts one call event on QueueManager's event queue and waits for a
 * vbCallEvent row with its session ID, status, cause, client and message; the nanoTime suffix
 * keeps earlier runs' rows from matching.
 */
package util.logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import queuemanager.QueueManager;
import testsupport.Db;

class EventLoggerTest
{
	@Test
	void callEventReachesItsTable() throws Exception
	{
		EventLogger.getInstance().start();
		EventLoggerDTO event = new EventLoggerDTO();
		event.m_SessionID = "2008-" + System.nanoTime();
		event.m_OriginatingClientID = 2008;
		event.m_dialedNumber = "88017102008";
		event.m_callStatus = 4;
		event.m_Message = "Client Not Found";
		event.m_eventCause = 801;
		QueueManager.m_eventQueue.offer(event);
		// A failing query counts as not yet, so polling goes on rather than ending the test.
		assertTrue(Db.waitFor(() -> {
			try {
				return "Client Not Found".equals(Db.value("select ceMessage from vbCallEvent where ceSessionID = ? and ceCallStatus = 4 and ceCause = 801 and ceOrgClientAccountID = 2008", event.m_SessionID));
			} catch (Exception e) {
				return false;
			}
		}));
	}
}
