/*
 * Declares an interface with no methods.
 */
package app.video.view;

public interface Observer {
}
