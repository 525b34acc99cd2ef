// Stand-in for the HTTP library's response: the body, the status and, on failure, the error.
package com.cr_wd.android.network;

public class e {

    /** The HTTP status, 0 when no response came. */
    public int n;
    /** Why the request failed, null on success. */
    public String j;
    private final String body;

    e(int status, String body, String error) {
        this.n = status;
        this.body = body;
        this.j = error;
    }

    public String a() {
        return body;
    }
}
