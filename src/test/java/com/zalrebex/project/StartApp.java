package com.zalrebex.project;

import android.app.Activity;

import com.zalrebex.project.core.services.impl.ZangiConfigurationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=StartApp` launches the app under Robolectric, prints the view tree
 * and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The app's server is reached through this setting; the start points it at this machine.
        RuntimeEnvironment.getApplication();
        ZangiConfigurationService.INSTANCE.putString("SERVER_BASE_URL", "http://127.0.0.1:8080", true);
        Activity activity = Launcher.launch();
        System.out.println("Started " + activity.getApplication().getClass().getName()
                + " and " + activity.getClass().getName());
        System.out.print(Launcher.dump(activity.getWindow().getDecorView()));
        Launcher.screenshot(activity, "target/start.png");
        System.out.println("Wrote target/start.png");
    }
}
