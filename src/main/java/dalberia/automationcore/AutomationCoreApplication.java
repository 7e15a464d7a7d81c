/*
 * Starts the service by building a queue of run triggers that holds at most 500 entries, then
 * starting a consumer thread on it before Spring starts. A producer over the same queue goes into
 * a public static field, so Spring-managed services can add triggers to it. The consumer's
 * constructor reloads the backed-up tasks first, so the backup file is read before the web layer
 * takes requests.
 */
package dalberia.automationcore;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

import dalberia.automationcore.services.queue.AquilaRequestConsumer;
import dalberia.automationcore.services.queue.AquilaRequestProducerUtil;
import dalberia.automationcore.services.queue.AutomationRunTrigger;

@SpringBootApplication
@EnableAsync
public class AutomationCoreApplication {

	private static final Logger LOGGER = LogManager.getLogger(AutomationCoreApplication.class);

	private static AquilaRequestConsumer aquilaRequestConsumer;
	private static BlockingQueue<AutomationRunTrigger> aquilaRequestQueue;
	/**
	 * Set only in main, before SpringApplication.run, so request handlers that read it never see
	 * null once the app is up.
	 */
	public static AquilaRequestProducerUtil aquilaRequestProducerUtil;

	public static void main(String[] args) throws JsonParseException, JsonMappingException, IOException {

		for (String arg : args) {
			LOGGER.info("Command line arguments: " + arg);
		}
		// put blocks once 500 triggers are waiting; the backup reload uses addAll, which throws
		// IllegalStateException if the file holds more than fit.
		aquilaRequestQueue = new LinkedBlockingQueue<>(500);
		aquilaRequestConsumer = new AquilaRequestConsumer(aquilaRequestQueue);

		Thread aquilaTaskQueueThread = new Thread(aquilaRequestConsumer);
		aquilaTaskQueueThread.start();

		aquilaRequestProducerUtil = new AquilaRequestProducerUtil(aquilaRequestQueue);

		// Spring starts last, so no request can reach the producer before the consumer thread is
		// running.
		SpringApplication.run(AutomationCoreApplication.class, args);
	}
}
