/*
 * Exercises the consumer side of the run queue. It covers reloading runs from the producer's
 * backup file, building the Maven command for a run, logging a run's output off Linux, draining a
 * run's error output, and carrying on when the backup cannot be written. Settings live in static
 * fields of CommandLineArgs and private statics of AquilaRequestConsumer, so each test swaps them
 * and restores the old values in finally blocks. Maven's path is pointed at echo or a script, so
 * the command line built for a run appears in the captured output.
 */
package dalberia.automationcore.services.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

public class AquilaRequestConsumerTest {

	@Test
	public void resumesTheBackedUpRuns() throws Exception {
		AquilaRequestProducerUtil producer = new AquilaRequestProducerUtil(new LinkedBlockingQueue<>(500));
		// Each queued run is also written to the backup file, which the consumer built below
		// reads.
		producer.queueRequest(new AutomationRunTrigger(1L, 10L, "alice", "pw1", "https://app.example/a"));
		producer.queueRequest(new AutomationRunTrigger(2L, 20L, "bob", "pw2", "https://app.example/b"));

		LinkedBlockingQueue<AutomationRunTrigger> resumed = new LinkedBlockingQueue<>(500);
		// Building a consumer is enough to reload the backup into the given queue, keeping order:
		// run 1, then run 2.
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
		String output = runWith("echo", 7L);

		// For run 7 the work unit is 70, because runWith passes runId * 10. The env is fixed at
		// dev, and the password goes in as a plain -D property.
		String expected = "-f " + CommandLineArgs.automationProjectPath + "pom.xml clean test -Daquila.task.run.id=7"
				+ " -Daquila.task.work.unit.id=70 -Daquila.api.env=dev -Daquila.api.test.url=https://app.example/login"
				+ " -Daquila.api.test.username=alice -Daquila.api.test.password=pw7";
		assertTrue(output.contains(expected), output);
	}

	@Test
	public void writesTheRunOutputToItsLogFileOffLinux() throws Exception {
		// The log name is built from the run id and work unit; run 8 with unit 80 gives
		// ..._8_80.log.
		Path log = Paths.get(CommandLineArgs.logPath + "Aquila_Automation_Run_Trigger_8_80.log");
		Files.deleteIfExists(log);
		// A non-Linux value sends the run's output to the log file instead of the console. The
		// previous value is put back afterwards.
		Object linux = setStatic("EXECUTION_ENV", "Windows 10");
		try {
			runWith("echo", 8L);
		} finally {
			setStatic("EXECUTION_ENV", linux);
		}

		String output = Files.readString(log);
		assertTrue(output.contains("clean test -Daquila.task.run.id=8 "), output);
	}

	@Test
	public void drainsTheErrorOutputOfARun() throws Exception {
		Path mvn = Paths.get(CommandLineArgs.logPath, "mvn-writing-errors.sh");
		// The script writes 100000 lines to stderr, more than a pipe buffer usually holds. If
		// stderr were left unread, the process would block and the 30-second timeout would fail
		// the test.
		Files.writeString(mvn, "#!/bin/sh\nseq 100000 >&2\n");
		mvn.toFile().setExecutable(true);

		String output = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> runWith(mvn.toString(), 9L));
		// Seeing the last line shows that stderr is copied into the printed output.
		assertTrue(output.contains("\n100000\n"));
	}

	@Test
	public void goesOnTakingRunsWhenTheBackupFails() throws Exception {
		LinkedBlockingQueue<AutomationRunTrigger> queue = new LinkedBlockingQueue<>(500);
		queue.add(new AutomationRunTrigger(5L, 50L, "alice", "pw5", "https://app.example/a"));
		queue.add(new AutomationRunTrigger(6L, 60L, "bob", "pw6", "https://app.example/b"));
		String backup = CommandLineArgs.queueBackupFilePath;
		String mvn = CommandLineArgs.mvnInstalltionPath;
		// Creating queue.json/kept makes queue.json a folder, so every attempt to write the backup
		// there fails.
		CommandLineArgs.queueBackupFilePath = CommandLineArgs.logPath + "backup-is-a-folder/queue.json";
		Files.createDirectories(Paths.get(CommandLineArgs.queueBackupFilePath, "kept"));
		CommandLineArgs.mvnInstalltionPath = "echo";
		// A 10 ms poll interval keeps the waiting loop below short.
		Object pollInterval = setStatic("POLL_INTERVAL", 10L);
		Thread consumer = new Thread(new AquilaRequestConsumer(queue));
		try {
			consumer.start();
			// Waits until both runs are taken, or stops early if the consumer thread dies.
			while (consumer.isAlive() && !queue.isEmpty()) {
				Thread.sleep(10);
			}
		} finally {
			// Keeps interrupting until the consumer ends, so no thread outlives the test.
			while (consumer.isAlive()) {
				consumer.interrupt();
				consumer.join(100);
			}
			setStatic("POLL_INTERVAL", pollInterval);
			CommandLineArgs.mvnInstalltionPath = mvn;
			CommandLineArgs.queueBackupFilePath = backup;
		}

		// An empty queue shows both runs were taken even though each backup write failed.
		assertTrue(queue.isEmpty(), queue.toString());
	}

	/**
	 * Points Maven's path at mvn and captures System.out, runs one command with work unit runId *
	 * 10, then restores both and returns what was printed.
	 */
	private static String runWith(String mvn, long runId) throws Exception {
		AquilaRequestConsumer consumer = new AquilaRequestConsumer(new LinkedBlockingQueue<>(500));
		String mvnPath = CommandLineArgs.mvnInstalltionPath;
		PrintStream console = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		CommandLineArgs.mvnInstalltionPath = mvn;
		System.setOut(new PrintStream(captured, true));
		try {
			consumer.runTestAutomationCommand(runId, runId * 10, "https://app.example/login", "alice", "pw" + runId);
		} finally {
			System.setOut(console);
			CommandLineArgs.mvnInstalltionPath = mvnPath;
		}
		return captured.toString();
	}

	/**
	 * Sets a private static field of AquilaRequestConsumer by reflection and returns its previous
	 * value so the caller can restore it.
	 */
	private static Object setStatic(String name, Object value) throws Exception {
		Field field = AquilaRequestConsumer.class.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}
}
