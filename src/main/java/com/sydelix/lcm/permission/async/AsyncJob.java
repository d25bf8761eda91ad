/*
 * A lazily started asynchronous job: start hands over a Callback that gets either a result or an
 * error, and map and flatMap build new jobs that start their source only when they are started
 * themselves. An error reported through onError at any stage goes straight to the final callback,
 * and the later functions are skipped.
 */
package com.sydelix.lcm.permission.async;

public abstract class AsyncJob<T> {

    /**
     * Wraps a value that is already known; each start delivers it to onResult at once, on the
     * calling thread, and never reports an error.
     */
    public static <T> AsyncJob<T> wrapper(final T input) {
        return new AsyncJob<T>() {
            @Override
            public void start(Callback<T> callback) {
                callback.onResult(input);
            }
        };
    }

    public abstract void start(Callback<T> callback);

    public <R> AsyncJob<R> flatMap(final Func<T, AsyncJob<R>> func) {
        final AsyncJob<T> source = this;
        return new AsyncJob<R>() {
            @Override
            public void start(final Callback<R> callback) {
                source.start(new Callback<T>() {
                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onResult(T result) {
                        // The next job is built only from a successful result and started right
                        // away, and its outcome is passed on unchanged.
                        AsyncJob<R> next = func.call(result);
                        next.start(new Callback<R>() {
                            @Override
                            public void onError(Exception e) {
                                callback.onError(e);
                            }

                            @Override
                            public void onResult(R result) {
                                callback.onResult(result);
                            }
                        });
                    }
                });
            }
        };
    }

    public <R> AsyncJob<R> map(final Func<T, R> func) {
        final AsyncJob<T> source = this;
        return new AsyncJob<R>() {
            @Override
            public void start(final Callback<R> callback) {
                source.start(new Callback<T>() {
                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onResult(T result) {
                        // The function runs synchronously inside the source's onResult, so its
                        // result reaches the callback on that same thread.
                        R next = func.call(result);
                        callback.onResult(next);
                    }
                });
            }
        };
    }


}
