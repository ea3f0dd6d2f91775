package app.error2;

/**
 * Unchecked error of the content providers: insert() throws it for a URI it does not serve, and
 * callers catch it around getWritableDatabase.
 */
public class AppException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AppException(String errMsg) {
		super(errMsg);
	}
}
