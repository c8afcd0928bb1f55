package app.diagnostics;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the diagnostics handlers and routes each call to the handler registered under its id.
 */
public final class Dispatcher {

  public static final long SEND_BROADCAST = 1;
  public static final long IS_DEBUGGABLE = 2;
  public static final long SOURCE_DIR = 3;
  public static final long STACK_METHODS = 4;
  public static final long STACK_TRACE = 5;

  private static final Map<Long, Handler> HANDLERS = new HashMap<>();

  static {
    HANDLERS.put(SEND_BROADCAST, new BroadcastSender());
    HANDLERS.put(IS_DEBUGGABLE, new DebuggableChecker());
    HANDLERS.put(SOURCE_DIR, new SourceDirReader());
    HANDLERS.put(STACK_METHODS, new StackMethodReader());
    HANDLERS.put(STACK_TRACE, new StackTraceReader());
  }

  private Dispatcher() {}

  /** Runs the handler registered under {@code id}; an unknown id throws IllegalArgumentException. */
  public static Object call(long id, String name, Object param) throws Throwable {
    final Handler handler = HANDLERS.get(id);
    if (handler == null) {
      throw new IllegalArgumentException("No diagnostics handler for id " + id);
    }
    return handler.handle(id, name, param);
  }

  public abstract static class Handler {
    protected abstract Object handle(long id, String name, Object param) throws Throwable;
  }
}
