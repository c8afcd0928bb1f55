/*
 * Maps callers recorded in a provided Throwable's stack trace to reflected methods. For frames one
 * through three, it loads each frame's class and collects every declared method that has that
 * frame's method name. It returns null when no throwable is available or the trace has fewer than
 * four frames.
 */
package app.diagnostics;

import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

  public final class StackMethodReader extends Dispatcher.Handler {

    StackMethodReader() {}

    @Override
    protected final Object handle(long id, String name, Object param) throws Throwable {

      final Throwable throwable = ThrowableProvider.getInstance().getThrowable();
      if (throwable == null) {
        return null;
      }

      final StackTraceElement[] traces = throwable.getStackTrace();
      if (traces.length < 4) {
        return null;
      }

      // collects the declared methods matching the callers in frames 1..3
      final List<Method> output = new ArrayList<>();
      // Frame 0 is skipped. Only names are compared, so one frame can add several overloads or
      // none.
      for (int i = 1; i < 4; i++) {
        if (traces[i] != null && !TextUtils.isEmpty(traces[i].getClassName())) {
          // A class that cannot be loaded throws ClassNotFoundException out of handle.
          final Class aClass = Class.forName(traces[i].getClassName());
          final String methodName = traces[i].getMethodName();
          final List<Method> matches = new ArrayList<>();
          if (!TextUtils.isEmpty(methodName)) {
            for (Method method : aClass.getDeclaredMethods()) {
              if (method != null && method.getName().equals(methodName)) {
                matches.add(method);
              }
            }
          }
          output.addAll(matches);
        }
      }
      return output;
    }
  }
