/*
 * Message-only AppException subtype that callers can catch separately or as AppException.
 */
package app.error;

public class ConfigException extends AppException {
	private static final long serialVersionUID = 1L;

	public ConfigException(String errMsg) {
		super(errMsg);
	}
}
