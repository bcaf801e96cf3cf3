/*
 * Stand-in for the ad network, which is not rebuilt here: a placeholder banner that shows where an
 * ad would be, and whether it is paused.
 */
package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class BannerAd extends TextView {
    private final String label;

    public BannerAd(Context context, int placement) {
        super(context);
        label = "Ad " + placement;
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        resume();
    }

    public void pause() {
        setText(label + " (paused)");
    }

    public void resume() {
        setText(label);
    }
}
