/*
 * Message-only AppException subtype that callers can catch apart from other AppException kinds.
 */
package app.error;

public class ValidationException extends AppException {
    private static final long serialVersionUID = 1L;
    
    public ValidationException(String errMsg) {
        super(errMsg);
    }
}
