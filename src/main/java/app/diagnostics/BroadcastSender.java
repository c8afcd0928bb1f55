/*
 * Sends a broadcast limited to this app's own package. The name argument is the action, and param
 * is read as a String[] of alternating extra keys and values. If the context, action or array is
 * null, or the array has an odd length, nothing is sent. The result is always null.
 */
package app.diagnostics;

import android.content.Context;
import android.content.Intent;

  public final class BroadcastSender extends Dispatcher.Handler {

    BroadcastSender() {}

    @Override
    public final Object handle(long id, String name, Object param) throws Throwable {

      final Context context = AppContextProvider.getInstance().getContext();
      final String action = name;
      final String[] extras = (String[]) param;

      // extras are given as key/value pairs
      if (context != null && action != null && extras != null && (extras.length % 2) == 0) {
        final Intent intent = new Intent(action);
        // setPackage stops receivers in other apps from getting this intent.
        intent.setPackage(context.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
          intent.putExtra(extras[i], extras[i + 1]);
        }
        context.sendBroadcast(intent);
      }
      return null;
    }
  }
