package uz.yt.idcard.eimzo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BaikTokenStandIn;

/** Starts the app and, as the Dart side, talks to it over its channels (README: start the app). */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity);
        List<Object> events = dart.listen("baik_token_events");
        System.out.println("baikAvailable: " + dart.call("baik_token_channel", "baikAvailable", null));

        BaikTokenStandIn token = new BaikTokenStandIn("0001");
        token.attach(activity);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("baikAvailable after attach: " + dart.call("baik_token_channel", "baikAvailable", null));
        System.out.println("baik_token_events: " + events);
    }
}
