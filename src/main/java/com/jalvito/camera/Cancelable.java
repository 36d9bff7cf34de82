/*
 * Contract for cancellable work whose result can be awaited or fetched.
 */
package com.jalvito.camera;

import java.util.concurrent.ExecutionException;

public interface Cancelable<T> {
    public boolean requestCancel();
    public T get() throws InterruptedException, ExecutionException;
    public void await() throws InterruptedException;
}
