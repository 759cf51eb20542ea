/*
 * Builds a component runtime the way a host would and checks what each component returns. It
 * registers the application Context, two LibraryVersion entries collected into one set, and the
 * heartbeat and user-agent components. JUnit creates a new instance per test method, so each test
 * gets its own runtime.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.heartbeat.HeartBeatController;
import app.heartbeat.HeartBeatInfo;
import app.heartbeat.HeartBeatInfo.HeartBeatResult;
import app.useragent.LibraryVersion;
import app.useragent.UserAgentProvider;
import app.useragent.UserAgentPublisher;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** The host's part, as the README's example does it. */
@RunWith(RobolectricTestRunner.class)
public class ComponentesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runnable::run as the executor runs any background work inline on the test thread.
     */
    private final ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
            .addComponent(Component.of(context, Context.class))
            .addComponent(Component.intoSet(new LibraryVersion("docente", "1.0"), LibraryVersion.class))
            .addComponent(Component.intoSet(new LibraryVersion("escola", "2.3.1"), LibraryVersion.class))
            .addComponent(HeartBeatController.getComponent())
            .addComponent(UserAgentPublisher.getComponent())
            .build();

    @Test
    public void batimentosSeguemARegraDas24Horas() {
        HeartBeatInfo info = runtime.get(HeartBeatInfo.class);
        // The test expects the first beat for docente to be COMBINED, a repeat right after to be
        // NONE, and the other library's first beat to be SDK.
        assertEquals(HeartBeatResult.COMBINED, info.checkHeartBeat("docente"));
        assertEquals(HeartBeatResult.NONE, info.checkHeartBeat("docente"));
        assertEquals(HeartBeatResult.SDK, info.checkHeartBeat("escola"));

        // This writes a global timestamp 25 hours old, so the test expects the next docente check
        // to report GLOBAL and the one after it NONE.
        long antes = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        assertTrue(context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE).edit()
                .putLong("fire-global", antes).commit());
        assertEquals(HeartBeatResult.GLOBAL, info.checkHeartBeat("docente"));
        assertEquals(HeartBeatResult.NONE, info.checkHeartBeat("docente"));
    }

    @Test
    public void userAgentTemCadaBibliotecaRegistrada() {
        String userAgent = runtime.get(UserAgentProvider.class).getUserAgent();
        // The user agent is split on spaces and compared as a set, so the order of the
        // name/version tokens does not matter, but each one must appear and nothing else may.
        assertEquals(new HashSet<>(Arrays.asList("docente/1.0", "escola/2.3.1")),
                new HashSet<>(Arrays.asList(userAgent.split(" "))));
    }
}
