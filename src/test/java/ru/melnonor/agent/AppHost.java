package ru.melnonor.agent;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app in its host: the backend stand-in up, LauncherActivity launched under Robolectric against it. */
@RunWith(RobolectricTestRunner.class)
public class AppHost extends BackendTest {
    @Test
    public void launch() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println("Backend stand-in at " + backend.url() + " got "
                + backend.server.takeRequest(10, TimeUnit.SECONDS).getRequestLine());
        System.out.println("Browser opened at " + shadowOf(activity).getNextStartedActivity().getData());
    }
}
