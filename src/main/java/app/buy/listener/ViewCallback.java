/*
 * Lets a view report that it was reset or closed.
 */
package app.buy.listener;

public interface ViewCallback {

    void onReset();

    void onClose();
}
