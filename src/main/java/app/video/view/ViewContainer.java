/*
 * Declares a generic interface, typed by T, with no methods.
 */
package app.video.view;

public interface ViewContainer<T> {
}
