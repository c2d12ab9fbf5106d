// Stand-in for Flutter's FlutterActivity, the host of the Flutter UI: it shows no view; it
// creates a FlutterEngine at create and hands it to configureFlutterEngine, and hands it to
// cleanUpFlutterEngine at destroy.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(flutterEngine);
        super.onDestroy();
    }

    /**
     * Empty here, so no plugins get registered; Flutter's registers the app's generated plugins on
     * the engine.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine made at create; public here so that a caller can play the Dart side. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
