/*
 * A process-wide holder for one throwable: setThrowable replaces it, and getThrowable returns the
 * latest one, or null before the first set.
 */
package app.diagnostics;

/** Holds the throwable whose stack the diagnostics handlers read. */
public final class ThrowableProvider {

  private static final ThrowableProvider INSTANCE = new ThrowableProvider();

  private volatile Throwable throwable;

  private ThrowableProvider() {}

  public static ThrowableProvider getInstance() {
    return INSTANCE;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public void setThrowable(Throwable throwable) {
    this.throwable = throwable;
  }
}
