/*
 * Returns the path of the app's installed package file, taking sourceDir and falling back to
 * publicSourceDir when sourceDir is null.
 */
package app.diagnostics;

import android.content.Context;
import android.content.pm.ApplicationInfo;

  public final class SourceDirReader extends Dispatcher.Handler {

    SourceDirReader() {}

    @Override
    public final Object handle(long id, String name, Object param) throws Throwable {

      final Context context = AppContextProvider.getInstance().getContext();
      // A null context throws NullPointerException here, and a NameNotFoundException from the
      // lookup propagates out of handle.
      final ApplicationInfo info = context
        .getPackageManager()
        .getApplicationInfo(context.getPackageName(), 0);

      if (info.sourceDir != null) {
        return info.sourceDir;
      }
      return info.publicSourceDir;
    }
  }
