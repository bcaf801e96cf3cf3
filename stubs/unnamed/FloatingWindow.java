/*
 * Stand-in for the floating-window library, which no registry serves: a small working replacement
 * written from this app's calls. Each subclass is a Service declared in the manifest; show and
 * closeAll reach it by intents, and it puts each window's content, framed with a close button, on
 * the window manager as an overlay.
 */
package unnamed;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

public abstract class FloatingWindow extends Service {
    static final String ACTION_SHOW = "unnamed.action.SHOW";
    static final String ACTION_CLOSE_ALL = "unnamed.action.CLOSE_ALL";

    private final SparseArray<View> windows = new SparseArray<>();

    /** Opens window id of the given window service; an id that is already open is left as it is. */
    public static void show(Context context, Class<? extends FloatingWindow> cls, int id) {
        context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra("id", id));
    }

    /** Closes every window of the given window service, which then stops. */
    public static void closeAll(Context context, Class<? extends FloatingWindow> cls) {
        context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
    }

    /** The content of window id. */
    protected abstract View createContent(int id);

    /** Called once window id is removed. */
    protected void onClose(int id) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_SHOW.equals(intent.getAction())) {
            int id = intent.getIntExtra("id", 0);
            if (windows.get(id) == null) {
                open(id);
            }
        } else if (ACTION_CLOSE_ALL.equals(intent.getAction())) {
            while (windows.size() > 0) {
                close(windows.keyAt(0));
            }
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void open(final int id) {
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setBackgroundColor(Color.WHITE);
        Button closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(id);
            }
        });
        frame.addView(closeButton);
        frame.addView(createContent(id), new LinearLayout.LayoutParams(-1, 0, 1));

        float density = getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams((int) (300 * density),
                (int) (400 * density), WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        windowManager().addView(frame, params);
        windows.put(id, frame);
    }

    private void close(int id) {
        windowManager().removeView(windows.get(id));
        windows.remove(id);
        onClose(id);
    }

    private WindowManager windowManager() {
        return (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
