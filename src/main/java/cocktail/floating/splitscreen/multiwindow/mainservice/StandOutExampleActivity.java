/*
 * Shows an Enable/Disable toggle for SliderService plus an ad container. On creation it asks
 * ActivityManager whether the service is running and labels the button to match. Enabling goes
 * through startOverlayService, which on API 23 and later may first send the user to the overlay
 * permission screen and continue in onActivityResult; disabling sends the stop action. Both paths
 * set the static serviceRunning flag, which SliderService reads on each start command to show or
 * hide its floating button.
 */
package cocktail.floating.splitscreen.multiwindow.mainservice;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cocktail.floating.splitscreen.multiwindow.R;
import cocktail.floating.splitscreen.multiwindow.app.MyApplication;

public class StandOutExampleActivity extends AppCompatActivity {
    Context context;
    Intent serviceIntent;
    TextView enableButton;
    static StandOutExampleActivity instance;
    /**
     * Shared with SliderService and null until onCreate assigns it.
     */
    static Boolean serviceRunning;
    static Bundle savedBundle;

    public static boolean adPaused = false;

    /** Called when the activity is first created. */
    @SuppressLint("WrongConstant")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StandOutExampleActivity.savedBundle = savedInstanceState;
        instance = this;
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_layout);

        // startService
        serviceIntent = new Intent(this, SliderService.class);
        enableButton = findViewById(R.id.enable);

        MyApplication.loadAd(this, findViewById(R.id.adContainer), 3);
        // Taken from the system each time the activity is created, so the label follows the actual
        // service state.
        serviceRunning = isServiceRunning(SliderService.class);

        if (serviceRunning) {
            enableButton.setText("Disable");
        } else {
            enableButton.setText("Enable");
        }

        enableButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (serviceRunning) {
                    enableButton.setText("Enable");
                    // The stop action makes the service close its floating windows and stop
                    // itself.
                    serviceIntent.putExtra("action", "action.stopforeground");

                    startService(serviceIntent);
                    // startService only queues the intent, and the service handles it on the main
                    // thread after this handler returns, so it sees false here and removes its
                    // button.
                    serviceRunning = false;

                    // Alternates: the first stop pauses ads, the next one resumes them, and so on.
                    if(!adPaused) {
                        adPaused = true;
                        MyApplication.pauseAds();
                    } else {
                        adPaused = false;
                        MyApplication.resumeAds();
                    }

                } else {
                    enableButton.setText("Disable");
                    startOverlayService();
                }
            }
        });

    }

    /**
     * API 23以降はオーバーレイのPermissionを確認してからサービスを開始
     */
    public void startOverlayService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            serviceIntent.putExtra("action", "action.startforeground");
            startService(serviceIntent);
            serviceRunning = true;
        } else {
            // On API 23 and later the service starts only if overlay drawing is already allowed;
            // otherwise the settings screen opens with request code 10.
            if (Settings.canDrawOverlays(this)) {
                serviceIntent.putExtra("action", "action.startforeground");
                startService(serviceIntent);
                serviceRunning = true;
            } else {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), 10);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the overlay settings gives RESULT_CANCELED even when granted.
        if (resultCode == RESULT_OK || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
            // Only the overlay permission request, code 10, starts the service.
            if (requestCode == 10) {
                enableButton.setText("Disable");
                //Start your service
                serviceIntent.putExtra("action", "action.startforeground");
                startService(serviceIntent);
                serviceRunning = true;
            }
        }
    }

    /**
     * Servieが起動してるかどうかを確認
     */
    @SuppressLint("WrongConstant")
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name; Integer.MAX_VALUE asks for all running services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
