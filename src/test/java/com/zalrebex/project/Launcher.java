/*
 * Test helpers that run the app under Robolectric. start fills in the server settings if none are
 * set, builds the launcher activity from the package's launch intent and runs the main looper
 * until it is idle. dump and screenshot then report the window it shows, as text or as a PNG file.
 */
package com.zalrebex.project;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.project.core.services.impl.RegistrationService;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;

/** Starts the app as Android does: the manifest's application, then its launcher activity. */
public final class Launcher {
    private Launcher() {
    }

    /** Launches the app; a test that started no server has the app's server settings point where nothing listens. */
    public static Activity launch() throws ClassNotFoundException {
        return start().get();
    }

    /** Launches the app as launch does; the launcher activity's controller, to take it to the background and back. */
    public static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Only an unset base address is replaced, so a test that set up its own server keeps that
        // server's address.
        if (ZangiConfigurationService.INSTANCE.getString(ZangiHTTPServices.SERVER_BASE_URL, null) == null) {
            String nowhere = TestServer.getNowhere();
            ZangiConfigurationService.INSTANCE.putString(ZangiHTTPServices.SERVER_BASE_URL, nowhere, true);
            ZangiConfigurationService.INSTANCE.putString(RegistrationService.SIGNALING_HOST, nowhere.substring("http://".length(), nowhere.indexOf("/appServices")), true);
        }
        // The launch intent names the manifest's main launcher activity. With no such activity it
        // is null, and the next lines throw.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible.
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(launcher, intent).setup();
        // Work the activity posted to the main looper runs now, so the returned activity has
        // finished starting.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The view tree, one view a line: class, id name, visibility, text. */
    public static String dump(View view) {
        StringBuilder out = new StringBuilder();
        dump(view, 0, out);
        return out.toString();
    }

    private static void dump(View view, int depth, StringBuilder out) {
        out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // IDs that have no resource entry make the lookup throw, so their number is
                // printed instead.
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                out.append(" #").append(view.getId());
            }
        }
        if (view.getVisibility() != View.VISIBLE) {
            out.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        // Sizes are in pixels and stay 0x0 until layout has run.
        out.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append("]\n");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a width or height of 0, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
