/*
 * Receives the result of loading task info, either parsed values or failure.
 */
package app.points;

public interface TaskCallback {

    void onTasksLoaded(int coins, boolean signedUp, int infoTasksWaitCompleted);

    void onTasksFailed();
}
