package app.core.runtime;

import android.content.Context;

/** Keeps the application context for the app's runtime helpers. */
public final class RuntimeManager {

    private static final RuntimeManager INSTANCE = new RuntimeManager();

    private Context context;

    private RuntimeManager() {
    }

    public static RuntimeManager getInstance() {
        return INSTANCE;
    }

    /** Stores the application context; a null context throws NullPointerException. */
    public synchronized void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized Context getContext() {
        return context;
    }
}
