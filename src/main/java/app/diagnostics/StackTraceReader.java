/*
 * Returns the provided Throwable's stack trace formatted by Arrays.toString as "[frame, frame,
 * ...]", or an empty string when no throwable is available.
 */
package app.diagnostics;

import java.util.Arrays;

  public final class StackTraceReader extends Dispatcher.Handler {

    StackTraceReader() {}

    @Override
    protected final Object handle(long id, String name, Object param) throws Throwable {

      final Throwable throwable = ThrowableProvider.getInstance().getThrowable();
      if (throwable != null) {
        return Arrays.toString(throwable.getStackTrace());
      }
      return "";
    }
  }
