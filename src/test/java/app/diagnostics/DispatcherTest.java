/*
 * Robolectric tests for Dispatcher.call, which picks a handler by an int code and returns its
 * result as an Object. One test covers the handlers that use the application context; the other
 * covers those that read the throwable held by ThrowableProvider. Both providers are singletons:
 * setUp points the context provider at the test application, and tearDown clears the throwable so
 * a later test starts with none.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextProvider.getInstance().setContext(app);
    }

    @After
    public void tearDown() {
        ThrowableProvider.getInstance().setThrowable(null);
    }

    @Test
    public void contextHandlersBroadcastAndReadTheAppInfo() throws Throwable {
        Dispatcher.call(Dispatcher.SEND_BROADCAST, "com.xxmddz.mi.PING", new String[] {"k", "v"});
        // A key/value array of odd length sends nothing, so only the first broadcast is recorded.
        Dispatcher.call(Dispatcher.SEND_BROADCAST, "com.xxmddz.mi.ODD", new String[] {"k"});
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.xxmddz.mi.PING", sent.get(0).getAction());
        // The broadcast is limited to the app's own package and carries the pairs as string
        // extras.
        assertEquals(app.getPackageName(), sent.get(0).getPackage());
        assertEquals("v", sent.get(0).getStringExtra("k"));

        assertEquals(Boolean.FALSE, Dispatcher.call(Dispatcher.IS_DEBUGGABLE, null, null));
        // Setting the flag on the live ApplicationInfo changes the next answer, so the handler
        // reads the flag on each call.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(Boolean.TRUE, Dispatcher.call(Dispatcher.IS_DEBUGGABLE, null, null));

        assertEquals(app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).sourceDir,
                Dispatcher.call(Dispatcher.SOURCE_DIR, null, null));
        assertNotNull(Dispatcher.call(Dispatcher.SOURCE_DIR, null, null));

        // An unknown code such as 99 is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Dispatcher.call(99, null, null));
    }

    @Test
    public void stackHandlersReadTheProvidedThrowable() throws Throwable {
        // With no throwable set, the trace is an empty string and the method list is null.
        assertEquals("", Dispatcher.call(Dispatcher.STACK_TRACE, null, null));
        assertNull(Dispatcher.call(Dispatcher.STACK_METHODS, null, null));

        Throwable throwable = outer();
        ThrowableProvider.getInstance().setThrowable(throwable);
        assertEquals(java.util.Arrays.toString(throwable.getStackTrace()),
                Dispatcher.call(Dispatcher.STACK_TRACE, null, null));
        List<String> names = new ArrayList<>();
        for (Object method : (List<?>) Dispatcher.call(Dispatcher.STACK_METHODS, null, null)) {
            names.add(((Method) method).getName());
        }
        // The throwable was created in inner, reached through outer and middle. The method list
        // starts one frame up, at middle, and ends at this test method.
        assertEquals(List.of("middle", "outer", "stackHandlersReadTheProvidedThrowable"), names);

        Throwable shallow = new Throwable();
        shallow.setStackTrace(new StackTraceElement[] {throwable.getStackTrace()[0]});
        ThrowableProvider.getInstance().setThrowable(shallow);
        // A trace holding only the frame that created the throwable gives no method list, while
        // the text trace still names inner.
        assertNull(Dispatcher.call(Dispatcher.STACK_METHODS, null, null));
        assertTrue(((String) Dispatcher.call(Dispatcher.STACK_TRACE, null, null)).contains("inner"));
    }

    private static Throwable outer() {
        return middle();
    }

    private static Throwable middle() {
        return inner();
    }

    private static Throwable inner() {
        return new Throwable();
    }
}
