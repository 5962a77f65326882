/*
 * Callback for background tasks: the result arrives through onTaskComplete, and a failure becomes
 * a null result unless the implementer overrides onShowErrorDialog.
 */
package com.ixlerel.dev17782.app715443;

/**
 * Receives the result of a background task on the main thread.
 */
public interface AudioTaskCallback<T> {
    /** The result; null when the task found nothing. */
    void onTaskComplete(T result);

    /**
     * The task failed; messageResId says why. Callers that do not handle failures themselves get
     * a null result instead.
     */
    default void onShowErrorDialog(Integer messageResId) {
        // With this default, a failure and an empty result look the same to the caller.
        onTaskComplete(null);
    }
}
