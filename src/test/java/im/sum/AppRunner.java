package im.sum;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import standin.Server;

/**
 * Robolectric with the stand-in server: starts the server on this machine and points the app at it
 * through the setting {@value Server#PROPERTY} before the app's Application is created. Its loopback
 * address (127.0.0.1 to 127.0.0.16) comes from the system property standin.host, or else from the
 * number of the test JVM, so that test runs can go side by side.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        System.setProperty(Server.PROPERTY, Server.start(System.getProperty("standin.host",
                "127.0.0." + System.getProperty("standin.fork", "1"))).setting());
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
