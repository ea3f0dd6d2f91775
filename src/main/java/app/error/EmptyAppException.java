/*
 * AppException subtype with a null message, constructible only within its package or from
 * subclasses.
 */
package app.error;

public class EmptyAppException extends AppException {

    protected EmptyAppException() {
        super(null);
    }

}
