/*
 * Checked base exception for the app, carrying only a message string.
 */
package app.error;

public class AppException extends Exception {
	private static final long serialVersionUID = 1L;

	public AppException(String errMsg) {
		super(errMsg);
	}
}
