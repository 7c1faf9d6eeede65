/*
 * Sets its content from activity_uimain and nothing more; it keeps no state and does not touch the
 * audio engine.
 */
package au.com.evrevio.lehrastudiosarangi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// The main screen, opened once loading has finished. It shows the VolumeMeter dial.
public class UIMain extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uimain);
    }
}
