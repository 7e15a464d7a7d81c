package dalberia.automationcore.services.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

public class AquilaRequestConsumerTest {

	@Test
	public void resumesTheBackedUpRuns() throws Exception {
		AquilaRequestProducerUtil producer = new AquilaRequestProducerUtil(new LinkedBlockingQueue<>(500));
		producer.queueRequest(new AutomationRunTrigger(1L, 10L, "alice", "pw1", "https://app.example/a"));
		producer.queueRequest(new AutomationRunTrigger(2L, 20L, "bob", "pw2", "https://app.example/b"));

		LinkedBlockingQueue<AutomationRunTrigger> resumed = new LinkedBlockingQueue<>(500);
		new AquilaRequestConsumer(resumed);

		List<AutomationRunTrigger> runs = new ArrayList<>(resumed);
		assertEquals(2, runs.size());
		AutomationRunTrigger second = runs.get(1);
		assertEquals(1L, runs.get(0).getRunId());
		assertEquals(2L, second.getRunId());
		assertEquals(20L, second.getWorkUnitId());
		assertEquals("bob", second.getUserName());
		assertEquals("pw2", second.getPassword());
		assertEquals("https://app.example/b", second.getTestURL());
	}

	@Test
	public void runsTheAutomationProjectWithTheRunSettings() throws Exception {
		AquilaRequestConsumer consumer = new AquilaRequestConsumer(new LinkedBlockingQueue<>(500));
		String mvn = CommandLineArgs.mvnInstalltionPath;
		PrintStream console = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		CommandLineArgs.mvnInstalltionPath = "echo";
		System.setOut(new PrintStream(captured, true));
		try {
			consumer.runTestAutomationCommand(7L, 70L, "https://app.example/login", "alice", "pw7");
		} finally {
			System.setOut(console);
			CommandLineArgs.mvnInstalltionPath = mvn;
		}

		String expected = "-f " + CommandLineArgs.automationProjectPath + "pom.xml clean test -Daquila.task.run.id=7"
				+ " -Daquila.task.work.unit.id=70 -Daquila.api.env=dev -Daquila.api.test.url=https://app.example/login"
				+ " -Daquila.api.test.username=alice -Daquila.api.test.password=pw7";
		assertTrue(captured.toString().contains(expected), captured.toString());
	}
}
