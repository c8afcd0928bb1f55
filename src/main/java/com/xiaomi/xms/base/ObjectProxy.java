/*
 * Wraps an object in a dynamic proxy that forwards interface calls to it, and lets an interceptor
 * decide per call whether to run hooks before, after and on failure. Calls it does not intercept
 * go straight through. For intercepted calls, afterInvoke may replace the result. Errors are
 * logged. If an intercepted error handler returns true, the exception is swallowed and the call
 * returns null.
 */
package com.xiaomi.xms.base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ObjectProxy {

  public interface InvocationInterceptor {

    /**
     * By default every call is intercepted and its result is passed through unchanged.
     */
    default boolean shouldIntercept(Object sourceObject, Object proxy, Method method, Object[] args) {
      return true;
    }

    default void beforeInvoke(Object sourceObject, Object proxy, Method method, Object[] args) {

    }

    default Object afterInvoke(Object sourceObject, Object proxy, Method method,
                               Object[] args, Object result) {
      return result;
    }

    /**
     * Returning true keeps the target's exception from being rethrown.
     */
    default boolean onInvokeError(Exception ex,
                                  Object sourceObject, Object proxy, Method method, Object[] args) {
      return false;
    }
  }

  public static Object createProxy(Object sourceObject, InvocationInterceptor invocationInterceptor,
                                   Class<?>... interfaces) {
    if (sourceObject == null || invocationInterceptor == null) {
      return null;
    }
    try {
      Class<?> sourceClass = sourceObject.getClass();
      ProxyInvocationHandler invocationHandler = new ProxyInvocationHandler(sourceObject, invocationInterceptor);
      if(interfaces == null || interfaces.length == 0){
        // getInterfaces lists only the interfaces the source class itself declares, not those
        // inherited from superclasses.
        interfaces = sourceClass.getInterfaces();
      }
      // Proxy creation errors, such as a class in the list that is not an interface, are logged
      // and yield null.
      return Proxy.newProxyInstance(sourceClass.getClassLoader(), interfaces, invocationHandler);
    } catch (Exception ex) {
      XmsLog.error("ObjectProxy", "create error", ex);
    }
    return null;
  }

  private static class ProxyInvocationHandler implements InvocationHandler {

    private final Object sourceObject;
    private final InvocationInterceptor invocationInterceptor;

    private ProxyInvocationHandler(Object sourceObject, InvocationInterceptor invocationInterceptor) {
      this.sourceObject = sourceObject;
      this.invocationInterceptor = invocationInterceptor;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      Object result = null;
      try {
        if (invocationInterceptor == null
                || !invocationInterceptor.shouldIntercept(sourceObject, proxy, method, args)) {
          result = method.invoke(sourceObject, args);
          return result;
        }
        invocationInterceptor.beforeInvoke(sourceObject, proxy, method, args);
        result = method.invoke(sourceObject, args);
        result = invocationInterceptor.afterInvoke(sourceObject, proxy, method, args, result);
      } catch (Exception ex) {
        XmsLog.warn("ObjectProxy", "source: " + sourceObject + " invoke exception", ex);
        boolean intercept = false;
        // shouldIntercept is called a second time here, after the failure.
        if (invocationInterceptor != null
                && invocationInterceptor.shouldIntercept(sourceObject, proxy, method, args)) {
          try {
            intercept =
                    invocationInterceptor.onInvokeError(ex, sourceObject, proxy, method, args);
          } catch (Exception interceptorException) {
            XmsLog.error("ObjectProxy", "source: " + sourceObject + " invoke error exception", interceptorException);
          }
        }
        // Only the target's own exception is unwrapped and rethrown. Other failures, such as
        // reflection errors or hook exceptions, fall through and return the current result.
        if (!intercept && ex instanceof InvocationTargetException) {
          Throwable throwable = ex.getCause();
          if (throwable != null) {
            throw throwable;
          }
        }
      }
      return result;
    }
  }
}
