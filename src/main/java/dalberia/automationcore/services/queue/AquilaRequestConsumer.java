/*
 * Drains the trigger queue on its own thread, one run at a time, by starting a Maven test build as
 * a child process for each trigger. On construction it reloads the triggers saved in a JSON backup
 * file. Every removal here and every insertion in the producer rewrites that file with the queue's
 * current contents through a temp-file swap. Before each build starts, it posts an "In progress"
 * status for the run to an HTTP endpoint chosen by environment. The process handle in pr is the
 * only state kept between loop turns.
 */
package dalberia.automationcore.services.queue;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;

import javax.annotation.PostConstruct;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Async;

import dalberia.automationcore.services.AutomationCoreException;

public class AquilaRequestConsumer implements Runnable {
	private static final Logger LOGGER = LogManager.getLogger(AquilaRequestConsumer.class);
	public static final String DEV_SUBSTRING = "dev";
	public static final String QA_SUBSTRING = "qa";
	public static final String UAT_SUBSTRING = "uat";
	public static final String PROD_SUBSTRING = "prod";
	/**
	 * Must stay declared before the URL constant: static fields start in text order, and both
	 * subdomain helpers read this field. If aquila.api.env is unset it is null, and building the
	 * URL throws at class load.
	 */
	public static final String ENV_SUBSTRING = CommandLineArgs.aquilaApiEnv;
	public static final String TEST_AUTOMATION_RUN_AQUILA_STATUS_URL = "https://testcycleservice"
			+ envSubdomainPreFix(ENV_SUBSTRING) + envSubdomainPostFix(ENV_SUBSTRING)
			+ "/api/testcases/updateauttaskrunstatus/";
	/**
	 * Handle of the most recently started Maven process; runTestAutomationCommand writes it, and
	 * existingProcessIsRunning reads it before each pick.
	 */
	Process pr = null;
	public static String AQUILA_CORE_LOG_PATH_PROPERTY = "aquila.core.log.path";
	public static String AQUILA_CORE_MVN_PATH_PROPERTY = "aquila.core.mvn.path";
	public static String AQUILA_RUN_ID = "aquila.task.run.id";
	public static String AQUILA_WORK_UNIT_ID = "aquila.task.work.unit.id";
	public static String AQUILA_RUN_AUT_PROJECT_PATH = "aquila.run.automation.project.path";
	public static String AQUILA_API_ENV_KEY = "aquila.api.env";
	public static String AQUILA_API_TEST_URL = "aquila.api.test.url";
	public static String AQUILA_API_TEST_USER_NAME = "aquila.api.test.username";
	public static String AQUILA_API_TEST_PASSWORD = "aquila.api.test.password";
	/**
	 * Read once at class load; it decides whether build output goes to a log file or to standard
	 * out.
	 */
	private static String EXECUTION_ENV = System.getProperty("os.name");
	private static String LINUX_ENV = "Linux";

	protected BlockingQueue<AutomationRunTrigger> queue = null;
	/**
	 * The loop sleeps 15 s before every check, so at most one task starts per 15 seconds even when
	 * many are waiting.
	 */
	private static long POLL_INTERVAL = 15 * 1000;
	public String logPath;

	public AquilaRequestConsumer(BlockingQueue<AutomationRunTrigger> queue)
			throws JsonParseException, JsonMappingException, IOException {
		this.queue = queue;
		// Backed-up triggers go in before main starts the thread or creates the producer, so they
		// run ahead of any new request.
		initializeQueueWithBackedUpTasks(this.queue);
	}

	/**
	 * Compares the ENV_SUBSTRING field, not its parameter: uat and prod map to the secondary host,
	 * every other value to the primary one.
	 */
	private static String envSubdomainPostFix(String env) {
		if (ENV_SUBSTRING.equalsIgnoreCase(UAT_SUBSTRING) || ENV_SUBSTRING.equalsIgnoreCase(PROD_SUBSTRING)) {
			return ".secondary-host.example";
		} else {
			return ".primary-host.example";
		}
	}

	/**
	 * Returns the parameter unchanged except for prod, which gets no prefix in the host name.
	 */
	private static String envSubdomainPreFix(String env) {
		if (ENV_SUBSTRING.equalsIgnoreCase(PROD_SUBSTRING)) {
			return "";
		} else {
			return env;
		}
	}

	/**
	 * Both branches return "> "; the result only goes into the logged command text, while the real
	 * redirection is done by ProcessBuilder.
	 */
	public static String escapeRedirectSymbol() {
		if (EXECUTION_ENV.equals(LINUX_ENV)) {
			return "> ";
		} else {
			return "> ";
		}
	}

	/**
	 * Reads the backup written by writeQueueToBackup, with the JavaTimeModule registered as on the
	 * write side, so both mappers stay symmetric.
	 */
	private void initializeQueueWithBackedUpTasks(BlockingQueue<AutomationRunTrigger> queue) throws JsonParseException,
			JsonMappingException, IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.registerModule(new JavaTimeModule());
		objectMapper.disable(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS);
		File backupFile = Paths.get(CommandLineArgs.queueBackupFilePath).toFile();
		// A missing or empty file leaves the queue as it was, so a first start needs no backup
		// file.
		if (backupFile.isFile() && (backupFile.length() > 0)) {
			LinkedList<AutomationRunTrigger> backedUpQueue = objectMapper
					.readValue(Paths.get(CommandLineArgs.queueBackupFilePath).toFile(),
							new TypeReference<LinkedList<AutomationRunTrigger>>() {
							});
			// addAll goes through add, which throws IllegalStateException once the 500-entry limit
			// is reached; that throw leaves the constructor and main before Spring starts.
			queue.addAll(backedUpQueue);
		}
		LOGGER.info("After loading the Backedup queue:" + queue);
	}

	@Override
	public void run() {
		try {
			LOGGER.info("Queue Consumer thread started run");

			// Only an interrupt ends this loop; after that the thread stops and nothing drains the
			// queue any more.
			while (true) {
				Thread.sleep(POLL_INTERVAL);

				// Only this thread takes from the queue, so when isEmpty is false the take below
				// returns at once.
				if (!existingProcessIsRunning() && !queue.isEmpty()) {
					AutomationRunTrigger automationRunTrigger = queue.take();
					try {
						// The backup is rewritten without the task just taken, so a restart during
						// its build does not run it again; a failed backup is only printed and the
						// task still runs.
						writeQueueToBackup(new LinkedList<AutomationRunTrigger>(queue));
					} catch (AutomationCoreException e) {
						e.printStackTrace();
					}
					LOGGER.info("Automation Run scheduler picked the task:" + automationRunTrigger);
					// A direct call on this, so any proxy-based @Async never applies: the build
					// runs on this thread and the loop waits for it to finish.
					runTestAutomationCommand(automationRunTrigger.getRunId(), automationRunTrigger.getWorkUnitId(),
							automationRunTrigger.getTestURL(), automationRunTrigger.getUserName(),
							automationRunTrigger.getPassword());
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * False before the first run; after a run returns, its process has already exited, because
	 * runTestAutomationCommand waits for it.
	 */
	private boolean existingProcessIsRunning() {
		return (pr != null) && pr.isAlive();
	}

	/**
	 * Static and called from both this thread and the request threads through the producer; each
	 * call replaces the whole file with the list passed in.
	 */
	public static void writeQueueToBackup(LinkedList<AutomationRunTrigger> listOfItems) throws AutomationCoreException {
		File backupFile = Paths.get(CommandLineArgs.queueBackupFilePath).toFile();
		// For a backup path such as /data/queue.json, the temp file becomes /data/Temp_queue.json,
		// in the same folder as the backup.
		String tempFileNamePath = "Temp_" + backupFile.getName();

		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.registerModule(new JavaTimeModule());
		objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

		File tempBackupFile = Paths
				.get(CommandLineArgs.queueBackupFilePath.replace(backupFile.getName(), tempFileNamePath)).toFile();
		try {
			LOGGER.info("Creating Temp file:" + tempBackupFile.getAbsolutePath());
			// The returned boolean is ignored; writeValue overwrites a temp file left over from an
			// earlier call.
			tempBackupFile.createNewFile();
			objectMapper.writeValue(tempBackupFile, listOfItems);

			// write to a temp file first, then swap it in place of the old backup
			if (backupFile.isFile()) {
				// File.renameTo may refuse an existing target on some platforms, so the old file
				// is removed first; until the rename succeeds, no backup file exists.
				backupFile.delete();
			}
			if (tempBackupFile.renameTo(backupFile)) {
				LOGGER.info("Latest queue: " + listOfItems + " \nBacked up to: " + tempBackupFile);
				return;
			}
			// Only a failed rename reaches the caller as an exception; IOExceptions below are
			// printed and swallowed.
			throw new AutomationCoreException("Queue Backup failed");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@PostConstruct
	@Async
	public void runTestAutomationCommand(Long task_run_id, Long work_unit_id, String test_url, String test_userName,
			String test_password) {
		try {
			String mvnCommand = CommandLineArgs.mvnInstalltionPath;
			// Path pieces are joined with no separator, so aquila.core.log.path needs a trailing
			// one: "/logs/" with run 12 and work unit 7 gives
			// /logs/Aquila_Automation_Run_Trigger_12_7.log. The same holds for the project path
			// before pom.xml.
			String filePath = CommandLineArgs.logPath + "Aquila_Automation_Run_Trigger_" + task_run_id + "_"
					+ work_unit_id + ".log";

			String taskRunIdArg = " -D" + AQUILA_RUN_ID + "=" + task_run_id + " ";
			String workUnitIdArg = " -D" + AQUILA_WORK_UNIT_ID + "=" + work_unit_id + " ";
			String testURL = " -D" + AQUILA_API_TEST_URL + "=" + test_url + " ";
			String testUserName = " -D" + AQUILA_API_TEST_USER_NAME + "=" + test_userName + " ";
			String testPassword = " -D" + AQUILA_API_TEST_PASSWORD + "=" + test_password + " ";
			String pomFilePath = " -f " + CommandLineArgs.automationProjectPath + "pom.xml ";
			String aquilaEnvArg = " -D" + AQUILA_API_ENV_KEY + "=" + CommandLineArgs.aquilaApiEnv + " ";

			LOGGER.info("Maven installation path: " + mvnCommand);
			LOGGER.info("Log File path: " + filePath);
			// Used only for logging; the process gets the separate argument list built below.
			String finalTestCommand = mvnCommand + pomFilePath + "clean test" + taskRunIdArg + workUnitIdArg
					+ aquilaEnvArg + testURL + testUserName + testPassword;

			List<String> commandArgs = new ArrayList<String>();
			// Splits on whitespace, so "mvn -f /proj/pom.xml clean test" becomes five arguments; a
			// Maven or project path containing spaces would split as well.
			addTokens(commandArgs, mvnCommand + pomFilePath + "clean test");
			// Each -D option is added whole, so a value with spaces stays a single argument.
			commandArgs.add("-D" + AQUILA_RUN_ID + "=" + task_run_id);
			commandArgs.add("-D" + AQUILA_WORK_UNIT_ID + "=" + work_unit_id);
			commandArgs.add("-D" + AQUILA_API_ENV_KEY + "=" + CommandLineArgs.aquilaApiEnv);
			commandArgs.add("-D" + AQUILA_API_TEST_URL + "=" + test_url);
			commandArgs.add("-D" + AQUILA_API_TEST_USER_NAME + "=" + test_userName);
			commandArgs.add("-D" + AQUILA_API_TEST_PASSWORD + "=" + test_password);

			// Standard error is merged into standard out, so one stream or file holds all build
			// output.
			ProcessBuilder processBuilder = new ProcessBuilder(commandArgs).redirectErrorStream(true);
			// Outside Linux, output goes to the per-run log file and the stream copied below is
			// empty; on Linux it is piped to this JVM's standard out and no log file is written.
			if (!EXECUTION_ENV.equals(LINUX_ENV)) {
				finalTestCommand += escapeRedirectSymbol() + filePath;
				processBuilder.redirectOutput(new File(filePath));
			}

			// the password is masked in the logged command
			LOGGER.info("Triggering the terminal command::\n\t"
					+ finalTestCommand.replace(testPassword, " -D" + AQUILA_API_TEST_PASSWORD + "=**** "));
			// The status is posted before the process starts, so a run whose start fails still
			// shows as In progress.
			changeTaskRunStatusToInprogress(task_run_id);
			pr = processBuilder.start();

			// Copies one byte at a time and returns only when the process closes its output, so
			// waitFor below mostly waits for the exit itself; the exit code is not checked.
			copy(pr.getInputStream(), System.out);
			pr.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * StringTokenizer's default delimiters are space, tab, newline, carriage return and form feed;
	 * runs of them yield no empty tokens.
	 */
	private static void addTokens(List<String> commandArgs, String text) {
		StringTokenizer tokenizer = new StringTokenizer(text);
		while (tokenizer.hasMoreTokens()) {
			commandArgs.add(tokenizer.nextToken());
		}
	}

	private void changeTaskRunStatusToInprogress(Long task_run_id) {
		// For run 42 the body is {"taskrunid":42,"status":"In progress","pmid":0,"project_id":0}.
		String requestPayload = "{\"taskrunid\":" + task_run_id + ",\"status\":\"In progress\",\"pmid\":0,\"project_id\":0}";
		try {
			// The returned response and its HTTP status are ignored; network failures are only
			// printed, and the build still starts.
			postRequestInvoke(TEST_AUTOMATION_RUN_AQUILA_STATUS_URL, requestPayload);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new client is made and closed on each call, so no connections are shared between status
	 * updates.
	 */
	private static APIResponse postRequestInvoke(final String URL, final String requestPayload)
			throws ClientProtocolException, IOException {
		CloseableHttpResponse httpResponse = null;
		APIResponse response = null;

		CloseableHttpClient client = HttpClients.createDefault();
		HttpPost httpPost = new HttpPost(URL);
		try {
			StringEntity entity = new StringEntity(requestPayload, "UTF-8");
			httpPost.setEntity(entity);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");

			httpResponse = client.execute(httpPost);

			// The body is read fully as a UTF-8 string here, before the response is closed in
			// finally.
			response = new APIResponse(httpResponse.getStatusLine().getStatusCode(),
					EntityUtils.toString(httpResponse.getEntity(), "UTF-8"), httpResponse.getEntity());

			System.out.println(" URL: " + URL + "\nHttp POST request status: " + response.getStatus()
					+ "\n Playload:\n\t" + requestPayload + "\nResponse:\n\t" + response.getResponseJson());
		} finally {
			// If execute threw, there is no response to release, but the client is still closed.
			if (httpResponse != null) {
				EntityUtils.consume(httpResponse.getEntity());
				httpResponse.close();
			}
			client.close();
		}
		return response;
	}

	/**
	 * Stops at end of stream (read returns -1); it neither closes nor flushes either stream.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		while (true) {
			int c = in.read();
			if (c == -1)
				break;
			out.write(c);
		}
	}
}
