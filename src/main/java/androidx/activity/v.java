package androidx.activity;

import reflect.LoadCallback;

public final class v extends LoadCallback {

    /**
     * This single shared instance is what u_2 returns when InputMethodManager lacks the expected
     * fields.
     */
    public static final v m = new v();
}
