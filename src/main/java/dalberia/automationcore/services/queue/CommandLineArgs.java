/*
 * Holds the settings read from JVM system properties once, when the class loads; each is null when
 * its property is unset. The property keys match the constants in AquilaRequestConsumer.
 */
package dalberia.automationcore.services.queue;

public class CommandLineArgs {

	public static String logPath = System.getProperty("aquila.core.log.path");
	public static String mvnInstalltionPath = System.getProperty("aquila.core.mvn.path");
	public static String automationProjectPath = System
			.getProperty("aquila.run.automation.project.path");
	public static String aquilaApiEnv = System.getProperty("aquila.api.env");
	public static String queueBackupFilePath = System.getProperty("aquila.run.automation.queue");

	/**
	 * Leaves out queueBackupFilePath.
	 */
	public static String valuesString() {
		return "CommandLineArgs :" + logPath + "\t" + mvnInstalltionPath + "\t" + automationProjectPath + "\t"
				+ aquilaApiEnv;
	}
}
