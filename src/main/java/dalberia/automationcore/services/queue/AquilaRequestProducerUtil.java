/*
 * Adds triggers to the shared queue from request threads and rewrites the backup file after each
 * addition, so the file matches the queue after every insert. It writes through the same static
 * method the consumer uses after each removal.
 */
package dalberia.automationcore.services.queue;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import dalberia.automationcore.services.AutomationCoreException;

public class AquilaRequestProducerUtil {
	
	private static final Logger LOGGER = LogManager.getLogger(AquilaRequestProducerUtil.class);
	
	protected BlockingQueue<AutomationRunTrigger> aquilaRequestQueue = null;

	public AquilaRequestProducerUtil(BlockingQueue<AutomationRunTrigger> aquilaRequestQueue) {
		this.aquilaRequestQueue = aquilaRequestQueue;
	}

	public void queueRequest(AutomationRunTrigger automationRunTrigger) throws InterruptedException {
		// Blocks while the queue is full; an interrupt propagates before the backup is touched.
		aquilaRequestQueue.put(automationRunTrigger);
		try {
			// The snapshot already holds the new trigger; if the backup fails, that is only
			// printed, and the trigger stays queued.
			AquilaRequestConsumer.writeQueueToBackup(new LinkedList<AutomationRunTrigger>(aquilaRequestQueue));
			LOGGER.info("Queue current entries" + aquilaRequestQueue);
		} catch (AutomationCoreException e) {
			e.printStackTrace();
		}
	}
}
