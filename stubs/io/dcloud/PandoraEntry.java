package io.dcloud;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the uni-app (5+) runtime's entry Activity. The real runtime loads the app's JS
 * bundle here; this one only says so, so that the app's own screens and plugins can run around it.
 */
public class PandoraEntry extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("uni-app runtime would run the app's JS bundle here");
        setContentView(text);
    }
}
