/*
 * Stand-in for the Salesforce Service SDK's asynchronous result (its servers can't be had here): the result is
 * there at once, and each handler is given it when it is added.
 */
package com.salesforce.android.service.common.utilities.control;

public class Async<T> {

    public interface ResultHandler<T> {
        void handleResult(Async<?> async, T result);
    }

    private final T result;

    public Async(T result) {
        this.result = result;
    }

    public Async<T> onResult(ResultHandler<? super T> handler) {
        handler.handleResult(this, result);
        return this;
    }
}
