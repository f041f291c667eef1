package com.lorrofen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The start: runs an app under Robolectric the way a phone does. Robolectric has already built the Application that
 * the manifest names; this starts the manifest's launcher activity, lets the main looper run, presses the views named
 * in -Dpress (id names, comma separated, a pause after each), prints the texts on screen and the last lines of the
 * files the app wrote, and saves a PNG screenshot in target/.
 * <p>
 * mvn -q test -Dtest=Launch -Dapp=quavovik|ecarelink [-Dpress=btnStart,btnStop] [-Dseconds=3]
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // The value is compared with equals on the literal, so an unset property skips both setUp
        // and tearDown.
        String app = System.getProperty("host.app");
        Application application = RuntimeEnvironment.getApplication();
        if ("ecarelink".equals(app)) {
            // the phone's part for eCareLink: devices, permissions, the service stand-in
            Class.forName("com.lorrofen.host.EcareLinkHost").getMethod("setUp", Application.class).invoke(null, application);
        }
        long seconds = Long.getLong("seconds", 3);
        // The launcher intent comes from the manifest. Its component class is loaded by name and
        // checked with asSubclass to be an Activity.
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through creation to resumed and visible before run lets queued
        // work proceed.
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        run(seconds);
        // When press is unset, split gives one empty name, which is skipped. A trailing comma is
        // handled the same way: "btnStart," gives btnStart and then an empty name.
        for (String name : System.getProperty("press", "").split(",")) {
            if (name.isEmpty()) continue;
            // The id is looked up by its name among the app package's id resources.
            View v = activity.findViewById(activity.getResources().getIdentifier(name, "id", application.getPackageName()));
            System.out.println("press " + name);
            v.performClick();
            run(seconds);
        }
        System.out.println("== screen of " + cls.getName());
        print(activity.getWindow().getDecorView());
        System.out.println("== files written by the app");
        // Files.walk also enters subfolders, and only regular files are read.
        try (var files = Files.walk(application.getFilesDir().toPath())) {
            for (var f : (Iterable<java.nio.file.Path>) files.filter(Files::isRegularFile)::iterator) {
                List<String> lines = Files.readAllLines(f);
                System.out.println(f.getFileName() + " (" + lines.size() + " lines)");
                // Only the last three lines are shown. Trace: 10 lines gives subList(7, 10); 2
                // lines gives subList(0, 2).
                lines.subList(Math.max(0, lines.size() - 3), lines.size()).forEach(l -> System.out.println("  " + l));
            }
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/" + app + "-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        if ("ecarelink".equals(app)) {
            Class.forName("com.lorrofen.host.EcareLinkHost").getMethod("tearDown").invoke(null);
        }
    }

    /** Lets the main looper and the app's own threads run for about the given seconds. */
    private static void run(long seconds) throws InterruptedException {
        // Each step moves the clock 100 ms and sleeps 100 ms of real time, so clock and wall time
        // move together; 3 seconds is 30 steps.
        for (long i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void print(View v) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // The walk is depth-first, so a view's text is printed before its children's.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
