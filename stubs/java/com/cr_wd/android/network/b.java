// Stand-in for the HTTP library's response handler: a(e) on success, b(e) on failure, both on the main looper; a() cancels.
package com.cr_wd.android.network;

public abstract class b {

    private volatile boolean cancelled;

    public abstract void a(e response);

    public abstract void b(e response);

    public void c(e response) {
    }

    public void d(e response) {
    }

    public void e(e response) {
    }

    /** Cancels: no reply reaches this handler afterwards. */
    public void a() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
