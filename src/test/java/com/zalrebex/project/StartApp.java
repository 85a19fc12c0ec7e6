package com.zalrebex.project;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn -q test -Dtest=StartApp` starts the server stand-in on this machine, points the
 * app's server settings at it, registers this device through the app's one-tap registration client
 * (the registration screens are not in the build yet), launches the app under Robolectric, prints
 * the view tree and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void start() throws Exception {
        String number = server.signInApp();
        System.out.println("Server stand-in at " + server.getBase() + "; registered +" + number);
        Activity activity = Launcher.launch();
        TestServer.waitFor("the chats tab", () -> activity.findViewById(R.id.tab_sms_recycler_view) != null);
        System.out.println("Started " + activity.getApplication().getClass().getName()
                + " and " + activity.getClass().getName());
        System.out.print(Launcher.dump(activity.getWindow().getDecorView()));
        Launcher.screenshot(activity, "target/start.png");
        System.out.println("Wrote target/start.png");
    }
}
