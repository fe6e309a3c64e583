/*
 * Lets a caller stop a background job without knowing its class; the signature matches
 * AsyncTask.cancel.
 */
package com.mivorio.dev137436.app344417;

/**
 * A background job that can be called off, such as a track-info lookup. AsyncTask's own
 * cancel(boolean) fulfils it.
 */
public interface Cancellable {
    boolean cancel(boolean mayInterruptIfRunning);
}
