/*
 * A process-wide holder for one context, written by setContext and read by getContext from any
 * thread.
 */
package app.diagnostics;

import android.content.Context;

/** Holds the application context that the diagnostics handlers read. */
public final class AppContextProvider {

  private static final AppContextProvider INSTANCE = new AppContextProvider();

  private volatile Context context;

  private AppContextProvider() {}

  public static AppContextProvider getInstance() {
    return INSTANCE;
  }

  public Context getContext() {
    return context;
  }

  public void setContext(Context context) {
    // Keeps the application context rather than the one passed in; null clears the stored value.
    this.context = context == null ? null : context.getApplicationContext();
  }
}
