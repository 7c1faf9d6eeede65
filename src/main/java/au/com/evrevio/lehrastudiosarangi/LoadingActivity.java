/*
 * Checks the app's signing certificate and package name, then polls a LehraResourceLoader every 20
 * ms on the UI thread to show progress and time left. onCreate runs the check, and a passing check
 * starts a Timer that drives loadTimerEvent. onResume starts the loader if it is not already
 * running. When the loader finishes with no error and no missing files, the shared LehraApp is
 * marked as having its audio engine initialized and UIMain is opened; otherwise a dialog lists the
 * missing files. The isLoadCompleted flag makes either outcome happen once.
 */
package au.com.evrevio.lehrastudiosarangi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Timer;
import java.util.TimerTask;

// Runs the resource and library loader and starts the main UI once loading has finished.
public class LoadingActivity extends AppCompatActivity {
    /**
     * Set in onCreate, so it is null before then; loadTimerEvent fills it from
     * loadTask.progress().
     */
    public ProgressBar loadingProgress = null;
    private TextView statusLabel, debugLabel;


    public static final int apkExpansionFileVersion = 2;
    /**
     * Built when the activity object is constructed, with the activity passed in, so each activity
     * instance owns one loader: onResume starts it and loadTimerEvent polls it.
     */
    private LehraResourceLoader loadTask = new LehraResourceLoader(this);

    private int mState;

    /**
     * Stores newState only when it differs from the current value.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
        }
    }

    /**
     * When true, onResume takes the finished path (missing-files dialog or UIMain) instead of
     * starting the loader.
     */
    public boolean isCompleted = false;
    /**
     * Set on the first tick that sees the loader finished, so the timer is cancelled and UIMain or
     * the error dialog appears once, even if ticks already posted to the UI thread still run.
     */
    boolean isLoadCompleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up first so it is active for the rest of onCreate.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_loading);

		// Keeps the screen on and fixes the orientation to portrait while loading runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        statusLabel = findViewById(R.id.statusLabel);

        loadingProgress = findViewById(R.id.loadingProgress);
        // Tints the progress drawable by multiplying its colors with a fixed grey.
        loadingProgress.getProgressDrawable().setColorFilter(0xFF444444, PorterDuff.Mode.MULTIPLY);

        debugLabel = findViewById(R.id.debugText);

		// Runs after the views are found, because a passing check starts the timer whose callback
		// writes to loadingProgress and debugLabel.
		checkSignature(getApplicationContext());

    }


	/**
	 * Compares the first signing certificate of the installed package, as text, against a fixed
	 * expected value, and checks the package name against the app_package_name string resource.
	 * Both must match for the progress timer to start; otherwise an alert is shown whose OK button
	 * ends the process. If the package itself cannot be found, the process is killed at once.
	 */
	public void checkSignature(Context app) {
		// Check signature
		try { PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);

            Signature[] sigs = pi.signatures;
            // Only the first certificate is compared; any further entries are ignored.
            Signature sig = sigs[0];
            String correctSignature = "308205863082036ea0030201020214516ea1641def95bffd4588ee34be4c476cd4a679300d06092a864886f70d01010b05003074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f6964301e170d3138313031393131353530395a170d3438313031393131353530395a3074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f696430820222300d06092a864886f70d01010105000382020f003082020a0282020100ceb7bf4ac1d639a8651431e844a111e35f09ffd6dd2e62511427ea4ba1fcc643e07e18e5b1215b5a1e3f7759c55118db5180c88b4f645916341dc70ea47731753c565e7330bc4a35b903a3fc6d9b1e1b12665c5b7302edde5e4fc66aa3da9641ef076b4dbd1e7e27ca1b891ef487e769d5fc85bb42f8f88c2f6cd601d377da3845f34bf88770b9f74224d7296944514967403e1fb14b8879241c0dd19af48ba847b455d47851643b808717f8cc225fd0e0f4e5e3e1c7725f64a6f5bd1a1c26ed25aa7795e798de17de268c165a49288e6ceb9077150826514ede52e6b1a602a1ff71ee3abae674ca09d252e37025b3fde271150ac26df2085314b9b5c4d99dcd2a4c4bc720449ba7b192e6ac1211dca9519f186a4e3c3f3a78d7b82c3aa4303a50c22b04a1a7bd3865c7009992e8c6f98ec4bac537e61af3485de6cc78f659f9163c007918f30c54aba450dc9699f8f6eb7453d5954380736139c2bfd4bc64936cf6a364983fa6ec05ec19beab0df8e36a089c84c0ef547ca1bcb91682a80a46533acf4e157adc9f3cac7d4e14d98b036f0379e171cced086724cf2e81e2341f0024edc293e0d6aa5369a02417fc16970090eef34bb8e8c08495763948819443b552abe8f391582d8fbd1424e2d870deb61af2dcec90e04b14605bb787044794103567a22a155104fea6b8acce353db983aaaea730e556f99a477bd19eb22a730203010001a310300e300c0603551d13040530030101ff300d06092a864886f70d01010b0500038202010017047ef03e40ca7d9a5463929651cee567aee850b3b3f4501ae6bf353a16160caf52349f54f08f7695e80b172d6d3e847554655ee69660453ad5054aa005acfe2a2663e73ae563e1947f3e28f9cce9849c04dc3fe34679d0bd6cf695fa3e2e1c9185c3f6cfc141fcf9e5c613af916e48c7e466e2417bac93bea6da92d22223831ef4164cccf189ea66077e1274bf8c2431b405a295457fa702e4e24b4e8cfec189f06026499123a6801831d8b1c1789b44a712be3e4b8f7251666ee20a512bdaba7fc9abd607bf3307d1a5b16888588b67009b85ad5298a2a91dabc453dee1ca470587defe17c5373d7ca217ad628bd95a85050ed72960478476a4e2de076d605427e173104b0b6b882c8ec5547e44acf6726710545e2d5026c34890c6eee71c71ddc36172ccaa0ffdcaeb8f625256c13f0d6888b378d5e8bb96f592453f69de199b2edde6d8030206e5f20ed382f0b6654ed4d622ab8fc7c4479434705d7b5c64b555a712e6abf63ebb20ab133862528e95b67b48eb16bbc05f3541db548671f774db84bf7bf4323e04441e04a55da39be2214ce6d51340ad294e2dbeb3681abe005a1a40001b77d23dc84d4b9dce5dd95b9a7168ca679c76ddcba7fd436ba3fd6570c3f5d7d4028e388c2ba793143f13e6f8ae9d90a983088e4ca6cb0f598e42381344773d1a5d563426c9dc83e334965929488edde4570c3c18ded2335185";
            // toCharsString gives the certificate's hex form, so the comparison is a string match.
            // The package name comparison ignores case.
            if (  sig.toCharsString().trim().equals(correctSignature.toString().trim())  && getPackageName().equalsIgnoreCase(getResources().getString(R.string.app_package_name))) {


                // if signature is correct
                loadTimer = new Timer();
                // Fires immediately and then every 20 ms on the Timer's own thread. Each tick
                // posts loadTimerEvent to the UI thread, because it touches views.
                loadTimer.schedule(new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loadTimerEvent();
                            }
                        });
                    }
                }, 0, 20);

			} else
              {
                  showAlert();
              }
        } catch (PackageManager.NameNotFoundException e) {
			// Without package info there is nothing to check, so the process ends with no dialog.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	/**
	 * Modal error for a failed check; the app does not go on past it.
	 */
	private void showAlert()
	{
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Error");
		alert.setMessage(getResources().getString(R.string.signature_mismatch));
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				// Ending the process after OK stops the app from continuing past the failed check.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		);
		alert.show();
	}
	/**
	 * Assigned only when the signature check passes; it stays null otherwise, which is why
	 * onDestroy tests it before cancelling.
	 */
	Timer loadTimer;
	/**
	 * One timer tick. While loading, it shows the percent and time left; once the loader is done,
	 * it opens UIMain or the missing-files dialog. Any exception is printed and swallowed, so a
	 * failing tick does not stop later ticks.
	 */
	public void loadTimerEvent ()
	{
        try {


            if (!loadTask.isCompleted())
            {
                if (loadingProgress != null)
                    loadingProgress.setProgress((int) loadTask.progress());
                if (debugLabel != null) {
                    // The percent is capped at 100 only for the text; the progress bar receives
                    // the raw value.
                    float progress = (float) loadTask.progress();
                    if (progress > 100)
                        progress = 100;
                    // Example: 150 s shows "2 minutes left" (150/60.0 = 2.5, truncated to 2),
                    // exactly 60 s shows "60 seconds left", and under 1 s shows only the percent.
                    int secondsLeft = (int) loadTask.timeEstimate();
                    if (secondsLeft > 60)
                        debugLabel.setText( (int) progress + "% completed, " + (int) (secondsLeft / 60.0f) + " minutes left");
                    else
                    if (secondsLeft < 1)
                    {
                        debugLabel.setText((int) progress + "% completed ");

                    }
                    else
                        debugLabel.setText( (int) progress + "% completed, " + secondsLeft + " seconds left");
                }


            } else
            {
                // The application object holds state shared with other activities, such as
                // isAudioEngineInitialized.
                LehraApp app = (LehraApp) getApplication();

                // Success requires both that the loader has shown no error and that its
                // missingFiles list is empty.
                if (!loadTask.isErrorShown() && loadTask.missingFiles.size() == 0)
                {


                    // When library and resources are all ready...
                    if (!isLoadCompleted) {
                        isLoadCompleted = true;
                        // The timer is cancelled before UIMain starts, so no more ticks run
                        // against this activity.
                        loadTimer.cancel();
                        // Recorded on the application object so a later onResume skips loading and
                        // goes straight to UIMain.
                        app.isAudioEngineInitialized = true;
                        Log.d("LOAD", "COMPLETED.");
                        startActivity(new Intent(LoadingActivity.this, UIMain.class));
                    }
                } else if (!isLoadCompleted)
                {
                    // Show the error only once instead of on every timer tick
                    isLoadCompleted = true;
                    loadTimer.cancel();
                    AlertDialog alert = new AlertDialog.Builder(LoadingActivity.this).create();
                    alert.setTitle("Error");
                    StringBuilder sb = new StringBuilder();
                    // Each name is followed by a tab; for example, files a and b give "Missing
                    // files:a\tb\t".
                    for (String file : loadTask.missingFiles)
                    {
                        sb.append(file);
                        sb.append("\t");
                    }
                    alert.setMessage("Missing files:" + sb.toString());
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Only dismisses the dialog; the timer is already cancelled,
                                    // so loading stays stopped on this screen.
                                    dialog.dismiss();
                                }
                            }
                    );
                    alert.show();
                }

            }
        }catch (Exception ex) {ex.printStackTrace(); }

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_loading, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
     protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadTimer is null when the signature check failed or the package lookup threw.
        if (loadTimer != null) {
            loadTimer.cancel();
        }
        if (loadTask != null) {
            loadTask.isRunning();
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        if (!isFinishing() && loadTask != null) {
         loadTask.isRunning();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
		// Takes one of three paths. If the engine is ready, it goes straight to UIMain, starting
		// the engine if needed. If isCompleted is set, it shows missing files or opens UIMain.
		// Otherwise it starts the loader.
		LehraApp app = (LehraApp) getApplication();

        // Covers returning to this activity after a finished load: the engine exists, so no reload
        // happens.
        if ( app.isAudioEngineInitialized && app.Engine != null  ) {
            if (!app.isEngineStarted)
            {
                app.startEngine();

            }
            startActivity(new Intent(LoadingActivity.this, UIMain.class));

        }
		else
        if (isCompleted) {
            // The dialog appears when the engine was never marked initialized and the loader is
            // absent, has shown an error, or lists missing files.
            if (app.isAudioEngineInitialized == false && (loadTask == null || loadTask.isErrorShown() || loadTask.missingFiles.size() != 0)) {
                AlertDialog alert = new AlertDialog.Builder(LoadingActivity.this).create();
                alert.setTitle("Error");
                StringBuilder sb = new StringBuilder();
                for (String file : loadTask.missingFiles)
                {
                    sb.append(file);
                    sb.append("\t");
                }
                alert.setMessage("Missing files:" + sb.toString());
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }
                 );
                alert.show();
               	} else {
                // Same effect as the success path in loadTimerEvent.
                app.isAudioEngineInitialized = true;
                Log.d("LOAD", "COMPLETED.");
                startActivity(new Intent(LoadingActivity.this, UIMain.class));

            }

        }
		else
        if ((!loadTask.isRunning())) {

            // Guarded by isRunning, so resuming mid-load does not start a second run.
            loadTask.start();


        }

    }


}
