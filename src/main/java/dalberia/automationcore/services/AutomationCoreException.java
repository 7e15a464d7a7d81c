/*
 * Checked exception that the queue backup throws when the new backup file cannot be renamed into
 * place.
 */
package dalberia.automationcore.services;

public class AutomationCoreException extends Exception {
	private static final long serialVersionUID = 4955267232792564451L;

	public AutomationCoreException(String message) {
		super(message);
	}
}
