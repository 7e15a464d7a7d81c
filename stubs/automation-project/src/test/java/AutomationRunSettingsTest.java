// Stand-in for the automation project's tests: prints the settings that the run hands on, never the password itself.

import org.junit.Test;

public class AutomationRunSettingsTest {

	@Test
	public void printsRunSettings() {
		for (String name : new String[] { "aquila.task.run.id", "aquila.task.work.unit.id", "aquila.api.env",
				"aquila.api.test.url", "aquila.api.test.username" }) {
			System.out.println(name + "=" + System.getProperty(name));
		}
		System.out.println("aquila.api.test.password="
				+ (System.getProperty("aquila.api.test.password") != null ? "given" : "missing"));
	}
}
