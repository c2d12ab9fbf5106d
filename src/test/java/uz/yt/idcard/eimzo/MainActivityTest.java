/*
 * Checks MainActivity under Robolectric as Flutter's Dart side would see it. The manifest must
 * give it the launch theme and the normal theme meta-data. It must register the BAIK method
 * channel, the BAIK event channel and the USB method channel, and those channels must answer as
 * tested. Each test gets a freshly built activity and a DartSide over it, and puts a BAIK token on
 * the activity's UsbManager through Tokens.baik and its attach.
 */
package uz.yt.idcard.eimzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BaikTokenStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start and resume, so the FlutterActivity base has already made its
     * engine and passed it to configureFlutterEngine before any test touches a channel.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final DartSide dart = new DartSide(activity);

    @Test
    public void startsWithItsThemeAndRegistersTheChannels() throws Exception {
        // GET_META_DATA is needed for info.metaData to be filled in; without it the NormalTheme
        // lookup would hit a null bundle.
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        assertEquals(R.style.LaunchTheme, info.getThemeResource());
        assertEquals(R.style.NormalTheme, info.metaData.getInt("io.flutter.embedding.android.NormalTheme"));
        assertTrue(dart.has("baik_token_channel"));
        assertTrue(dart.has("baik_token_events"));
        assertTrue(dart.has("usb_token_channel"));
    }

    @Test
    public void answersWhetherABaikTokenIsAttached() throws Exception {
        assertEquals(false, dart.call("baik_token_channel", "baikAvailable", null).value);
        Tokens.baik(Tokens.certificate()).attach(activity);
        // No looper idle runs between attach and this call, so the true answer cannot depend on
        // the attach broadcast having been delivered.
        assertEquals(true, dart.call("baik_token_channel", "baikAvailable", null).value);
    }

    @Test
    public void sendsTheStateAtListenAndOnAttachAndDetach() throws Exception {
        // Listening before the token is attached gives the first false: the state at listen, then
        // true on attach, then false on detach.
        List<Object> events = dart.listen("baik_token_events");
        BaikTokenStandIn token = Tokens.baik(Tokens.certificate());
        token.attach(activity);
        // Idling the main looper lets the queued attach broadcast run; without it the true event
        // would not yet be in the list.
        shadowOf(Looper.getMainLooper()).idle();
        token.detach(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false, true, false), events);
    }

    @Test
    public void anUnknownMethodIsNotImplemented() throws Exception {
        // Neither name is handled, so each method channel must fall back to notImplemented and not
        // report an error.
        assertEquals("notImplemented", dart.call("baik_token_channel", "baikErase", null).code);
        assertEquals("notImplemented", dart.call("usb_token_channel", "usbErase", null).code);
    }
}
