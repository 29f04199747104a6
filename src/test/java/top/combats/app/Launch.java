package top.combats.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the launcher. Robolectric stands in for the Android host that starts MainActivity;
 * this runs the real activity and prints what its splash shows and the URL its WebView was given.
 * Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(a.status.getText());
        System.out.println(a.percent.getText());
        System.out.println(shadowOf(a.web).getLastLoadedUrl());
    }
}
