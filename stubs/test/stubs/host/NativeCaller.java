package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nn.pia.direct.DirectFacade;

/**
 * Stand-in for the native game library, which is not rebuilt here: it creates a DirectFacade and
 * calls its private methods as JNI does (JNI ignores Java access), from a thread of its own. The
 * caller's thread is Robolectric's main thread, whose looper runs while a call waits, delivering
 * the WifiP2pManager callbacks and the broadcasts.
 */
public final class NativeCaller {

    private final DirectFacade facade = new DirectFacade();
    private final ExecutorService nativeThread = Executors.newSingleThreadExecutor();

    /** Calls the named method from the native library's thread and returns what it returned. */
    public Object call(final String name, final Object... args) throws Exception {
        final Future<Object> result = nativeThread.submit(() -> invoke(name, args));
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        return result.get();
    }

    /** Calls the named method on the current thread. */
    public Object invoke(final String name, final Object... args) throws Exception {
        for (final Method method : DirectFacade.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(facade, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
