/*
 * Keeps a draggable 40 dp floating button in a system overlay window. On a tap, it flies the
 * button to the screen centre and swaps it for a circular menu whose six entries each open a
 * floating window. Start commands carry an "action" extra: the start action puts the service in
 * the foreground with an ongoing notification, and the stop action closes every floating window
 * type and stops the service. After either action, the static serviceRunning flag in
 * StandOutExampleActivity decides whether the button is added or removed. The touch listener, the
 * two position animators and fadeOut all change the shared buttonParams and push it through the
 * shared windowManager, while lastX/lastY carry the button's pre-tap position from
 * animateAndOpenMenu to the menu-closed listener.
 */
package cocktail.floating.splitscreen.multiwindow.mainservice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import cocktail.floating.splitscreen.multiwindow.R;
import cocktail.floating.splitscreen.multiwindow.app.StartActivity;

import com.hitomi.cmlibrary.CircleMenu;
import com.hitomi.cmlibrary.OnMenuSelectedListener;
import com.hitomi.cmlibrary.OnMenuStatusListener;

import unnamed.FloatingWindow;

public class SliderService extends Service implements View.OnClickListener {
    /**
     * Overlay button, attached to the window manager while it is shown and detached while the menu
     * is open.
     */
    ImageView button;
    WindowManager windowManager;
    private final float shrinkFactor = 0.05f;
    private int screenWidth;
    private int screenHeight;
    /**
     * Window params of the button, shared by the touch handler and the animators; x and y are
     * pixel offsets from the top-left corner because of the TOP|LEFT gravity set in onCreate.
     */
    private WindowManager.LayoutParams buttonParams;
    CircleMenu circleMenu;
    /**
     * Inflated layout holding circleMenu; it is added to the window manager in place of the button
     * when the menu opens and removed when it closes.
     */
    private View menuView;
    private WindowManager.LayoutParams menuParams;

    /**
     * Button position at the start of the tap that opened the menu, written when the fly-to-centre
     * animation ends and used to send the button back when the menu closes.
     */
    int lastX = 0;
    int lastY = 0;
    String action;
    SharedPreferences preferences;
    AlphaAnimation alphaAnimation;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * サービスが新たに開始する場合の処理（startService）
     */
    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service; it maps to
        // "nothing", so neither branch below runs and only the visibility step happens.
        if (intent != null) {
            action = intent.getStringExtra("action");
        } else {
            action = "nothing";
        }

        if (action.equals("action.startforeground")) {
            Toast.makeText(this, "Start Service", Toast.LENGTH_SHORT).show();
            Intent mIntent = new Intent(this, StartActivity.class);
            mIntent.setAction("action.main");
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent mpIntent = PendingIntent.getActivity(this, 0, mIntent, 0);
            Notification mNotification = new NotificationCompat.Builder(this)
                    .setContentTitle("Multi Window App")
                    .setTicker("Multi Window App")
                    .setContentText("running")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(mpIntent)
                    .setOngoing(true).build();
            // The notification's tap opens StartActivity as a fresh task; stopForeground(true) in
            // the stop branch removes it again.
            startForeground(101, mNotification);

        } else if (action.equals("action.stopforeground")) {
            Toast.makeText(this, "Stop Service", Toast.LENGTH_SHORT).show();
            stopForeground(true);
            // Closes every floating window type the menu can open, so none of them stays open
            // after the service stops.
            FloatingWindow.closeAll(getApplicationContext(), CustomeCamera.class);
            FloatingWindow.closeAll(getApplicationContext(), Browser.class);
            FloatingWindow.closeAll(getApplicationContext(), FileManager.class);
            FloatingWindow.closeAll(getApplicationContext(), Gallery.class);
            FloatingWindow.closeAll(getApplicationContext(), Map.class);
            FloatingWindow.closeAll(getApplicationContext(), Calculator.class);
            stopSelf();
        }

        // Runs for every start command, and the activity's static flag, not the action, decides
        // visibility. An exception from adding an already attached button or removing a detached
        // one is printed and ignored.
        try {
            if (StandOutExampleActivity.serviceRunning) {
                windowManager.addView(button, buttonParams);
                fadeOut(button);
            } else {
                windowManager.removeView(button);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is the
        // case where the null intent above arrives.
        return START_STICKY;
    }

    /**
     * サービス起動時のメソッド（初回のみ）
     */
    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("MultiWindow", Context.MODE_PRIVATE);
        menuView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.sliderservice_layout, null);
        button = new ImageView(this);

        DisplayMetrics metrics = new DisplayMetrics();
        int widthX = metrics.widthPixels;
        int heightY = metrics.heightPixels;

        // Change button Alpha
        alphaAnimation = new AlphaAnimation(1, 0.3f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setStartOffset(1000);

        button.setBackgroundResource(R.drawable.button);

        //Handle Window Manager
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        int displayWidth = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int displayHeight = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();

        // A density of 0 is treated as 1 so the button is never zero-sized; for example, density
        // 2.75 gives a 110 px square button.
        float density = getResources().getDisplayMetrics().density;
        if (density == 0) {
            density = 1;
        }
        int size = (int) (40 * density);

        //Set the imageView
        buttonParams = new WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        buttonParams.gravity = Gravity.TOP | Gravity.LEFT;
        buttonParams.x = 0;
        buttonParams.y = 0;

        //Set Panel
        menuParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_DIM_BEHIND, PixelFormat.TRANSLUCENT);
        menuParams.x = widthX / 2;
        menuParams.y = heightY / 2;
        menuParams.dimAmount = 0.7f;

        circleMenu = menuView.findViewById(R.id.circle_menu);
        // The main button shows R.drawable.button when closed and close_btn when open. The
        // sub-menus are indexed 0 to 5 in the order they are added, which the switch in
        // onMenuSelected relies on.
        circleMenu.setMainMenu(
                Color.parseColor("#CDCDCD"),
                R.drawable.button,
                R.drawable.close_btn
        )

                .addSubMenu(Color.parseColor("#258CFF"), R.drawable.calculator)
                .addSubMenu(Color.parseColor("#30A400"), R.drawable.gallery)
                .addSubMenu(Color.parseColor("#FF4B32"), R.drawable.camera)
                .addSubMenu(Color.parseColor("#8A39FF"), R.drawable.browser)
                .addSubMenu(Color.parseColor("#FF6A00"), R.drawable.filemanager)
                .addSubMenu(Color.parseColor("#FF6A00"), R.drawable.map)

                .setOnMenuSelectedListener(new OnMenuSelectedListener() {
                    @Override
                    public void onMenuSelected(int index) {
                        // Each index opens one instance, id 0, of the matching floating window; an
                        // index outside 0 to 5 does nothing.
                        switch (index) {
                            case 0:
                                FloatingWindow.show(getApplicationContext(), Calculator.class, 0);
                                break;
                            case 1:
                                FloatingWindow.show(getApplicationContext(), Gallery.class, 0);
                                break;
                            case 2:
                                FloatingWindow.show(getApplicationContext(), CustomeCamera.class, 0);
                                break;
                            case 3:
                                FloatingWindow.show(getApplicationContext(), Browser.class, 0);
                                break;
                            case 4:
                                FloatingWindow.show(getApplicationContext(), FileManager.class, 0);
                                break;
                            case 5:
                                FloatingWindow.show(getApplicationContext(), Map.class, 0);
                                break;
                        }
                    }
                })

                .setOnMenuStatusListener(new OnMenuStatusListener() {
                    @Override
                    public void onMenuOpened() {
                    }

                    @Override
                    public void onMenuClosed() {
                        // Reverses animateAndOpenMenu: the button is re-added at buttonParams,
                        // which is still the centre, then flown back to the pre-tap position and
                        // faded.
                        windowManager.removeView(menuView);
                        windowManager.addView(button, buttonParams);
                        animateWindowPosition(button, buttonParams.x, lastX, buttonParams.y, lastY);
                        fadeOut(button);
                    }
                });

        button.setOnTouchListener(new View.OnTouchListener() {
            Handler handler = new Handler();

            // Raw screen coordinates of the finger and the button position at ACTION_DOWN; moves
            // are applied as offsets from these so the button stays under the same point of the
            // finger.
            private float downX;
            private float downY;
            private int startX;
            private int startY;

            // サービス起動時に画面に出てくるアイコンはクリックされていない（false）
            boolean clicked = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        clicked = false;

                        startX = buttonParams.x;
                        startY = buttonParams.y;
                        downX = event.getRawX();
                        downY = event.getRawY();

                        // Touching restores full opacity, undoing any fade.
                        buttonParams.alpha = 1;
                        windowManager.updateViewLayout(button, buttonParams);
                        return true;

                    case MotionEvent.ACTION_UP:

                        // 誤クリック防止
                        if (isTap(event, 7)){
                            try {
                                clicked = true;
                                // The target is the display centre minus half the button size, so
                                // the button's centre lands on the screen's centre; for example,
                                // 1080x1920 with a 110 px button gives 485, 905.
                                animateAndOpenMenu(button, startX, displayWidth / 2 - ((int) (button.getWidth() * 0.5)), startY, displayHeight / 2 - ((int) (button.getHeight() * 0.5)));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        if (!clicked) {
                            // Snaps horizontally to the nearer side and keeps y; for example, with
                            // width 1080 a release at x 700 goes to 1080. At exactly half the
                            // width neither branch runs and the button stays put.
                            if (buttonParams.x < displayWidth / 2) {
                                animateWindowPosition(button, buttonParams.x, 0, buttonParams.y, buttonParams.y);
                            }
                            if (buttonParams.x > displayWidth / 2) {
                                animateWindowPosition(button, buttonParams.x, displayWidth, buttonParams.y, buttonParams.y);
                            }
                            clicked = false;

                            fadeOut(button);
                            windowManager.updateViewLayout(button, buttonParams);
                        }

                        return true;


                    case MotionEvent.ACTION_MOVE:
                        // The new position is the press position plus the finger's raw
                        // displacement; for example, startX 0, downX 20 and rawX 320 give x 300.
                        buttonParams.x = startX + (int) (event.getRawX() - downX);
                        buttonParams.y = startY + (int) (event.getRawY() - downY);
                        windowManager.updateViewLayout(button, buttonParams);
                        return true;

                }

                // Other actions, such as cancel, are not consumed.
                return false;


            }

            // Compares the current raw point with the ACTION_DOWN point on each axis separately,
            // using a strict less-than.
            private boolean isTap(MotionEvent event, int slop) {
                return (Math.abs(event.getRawX() - downX) < slop) && (Math.abs(event.getRawY() - downY) < slop);
            }


        });

    }

    /**
     * Service終了時のメソッド
     */
    @Override
    public void onDestroy() {
        // Removes only views that are still attached, because the button is detached while the
        // menu is shown and the menu is detached while the button is shown.
        if (button.getWindowToken() != null)
            windowManager.removeView(button);
        if (menuView.getWindowToken() != null)
            windowManager.removeView(menuView);
        super.onDestroy();
    }

    /**
     * Moves the view's window from (x1,y1) to (x2,y2) in 500 ms with acceleration, then swaps the
     * button for the menu; the start point is saved in lastX/lastY for the close path.
     */
    public void animateAndOpenMenu(final View view, int x1, int x2, int y1, int y2) {
        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("x", x1, x2),
                PropertyValuesHolder.ofInt("y", y1, y2)
        );
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) view
                        .getLayoutParams();
                params.x = (Integer) animation.getAnimatedValue("x");
                params.y = (Integer) animation.getAnimatedValue("y");
                // Updates only while the view is attached, so an animation still running after its
                // window is removed does not touch the window manager.
                if (view.getWindowToken() != null)
                    windowManager.updateViewLayout(view, params);
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lastX = x1;
                lastY = y1;
                // Each attach and detach step is guarded by the window token so the menu is not
                // added twice and a detached button is not removed.
                circleMenu.openMenu();
                if (menuView.getWindowToken() == null)
                    windowManager.addView(menuView, menuParams);
                if (button.getWindowToken() != null)
                    windowManager.removeView(button);
            }
        });
        valueAnimator.setDuration(500);
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.start();
    }

    /**
     * Same interpolation as animateAndOpenMenu without the menu swap; it is used for edge snapping
     * and for returning from the centre.
     */
    public void animateWindowPosition(final View view, int x1, int x2, int y1, int y2) {
        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("x", x1, x2),
                PropertyValuesHolder.ofInt("y", y1, y2)
        );
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) view
                        .getLayoutParams();
                params.x = (Integer) animation.getAnimatedValue("x");
                params.y = (Integer) animation.getAnimatedValue("y");

                if (view.getWindowToken() != null)
                    windowManager.updateViewLayout(view, params);
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        valueAnimator.setDuration(500);
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.start();
    }

    /**
     * Fades the window from alpha 1 to 0.2 over 4 s.
     */
    public void fadeOut(final View view) {
        // Each call starts a new animator that writes alpha into the view's window params and
        // pushes them only while the view is attached.
        ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("alpha", 1f, 0.2f)
        );
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) view
                        .getLayoutParams();
                params.alpha = (Float) animation.getAnimatedValue("alpha");
                if (view.getWindowToken() != null)
                    windowManager.updateViewLayout(view, params);
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });
        valueAnimator.setDuration(4000);
        valueAnimator.start();
    }

    @Override
    public void onClick(View v) {

    }
}
