package androidx.activity;

import reflect.LoadCallback;

public final class LeakCleaner extends LoadCallback {

    /**
     * This single shared instance is what ValueSupplier returns when InputMethodManager lacks the expected
     * fields.
     */
    public static final LeakCleaner FALLBACK = new LeakCleaner();
}
