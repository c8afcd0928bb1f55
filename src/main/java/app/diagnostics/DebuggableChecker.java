/*
 * Reports, as a Boolean, whether the app's ApplicationInfo carries FLAG_DEBUGGABLE. A missing
 * context, a missing ApplicationInfo or any Throwable raised while reading them all yield FALSE.
 */
package app.diagnostics;

import android.content.Context;
import android.content.pm.ApplicationInfo;

  public final class DebuggableChecker extends Dispatcher.Handler {

    DebuggableChecker() {}

    @Override
    protected final Object handle(long id, String name, Object param) throws Throwable {

      try {
        final Context context = AppContextProvider.getInstance().getContext();
        if (context != null) {
          return ((context.getApplicationInfo() != null) && ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
        }
      } catch (Throwable ignored) {
      }
      return Boolean.FALSE;
    }
  }
