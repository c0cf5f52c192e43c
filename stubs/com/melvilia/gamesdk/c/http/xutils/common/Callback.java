/*
 * Stands in for xUtils3's org.xutils.common.Callback, which the SDK bundled under this package.
 * Only the members the SDK uses.
 */
package com.melvilia.gamesdk.c.http.xutils.common;

public interface Callback {

    /**
     * Result of a request, delivered on the main thread. isOnCallback is true when the exception
     * was thrown by onSuccess itself.
     */
    interface CommonCallback<ResultType> extends Callback {
        void onSuccess(ResultType result);

        void onError(Throwable ex, boolean isOnCallback);
    }

    /**
     * Handle of a running request. After cancel() neither onSuccess nor onError is called.
     */
    interface Cancelable {
        void cancel();

        boolean isCancelled();
    }
}
