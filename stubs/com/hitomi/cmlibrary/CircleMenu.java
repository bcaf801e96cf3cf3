/*
 * Stand-in for the circle-menu library, which no registry serves: a small working replacement
 * written from this app's calls. A centre button with the sub-menu items on a circle around it;
 * openMenu() opens the menu, choosing an item reports its index and closes it, the centre button
 * closes it.
 */
package com.hitomi.cmlibrary;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class CircleMenu extends FrameLayout {
    private final List<ImageView> items = new ArrayList<>();
    private OnMenuSelectedListener selectedListener;
    private OnMenuStatusListener statusListener;

    public CircleMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The centre button, which shows closeIcon while the menu is open and closes it. */
    public CircleMenu setMainMenu(int color, int openIcon, int closeIcon) {
        item(color, closeIcon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return this;
    }

    public CircleMenu addSubMenu(int color, int icon) {
        final ImageView subMenu = item(color, icon);
        subMenu.setVisibility(GONE);
        subMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedListener.onMenuSelected(items.indexOf(subMenu));
                close();
            }
        });
        items.add(subMenu);
        return this;
    }

    public CircleMenu setOnMenuSelectedListener(OnMenuSelectedListener listener) {
        selectedListener = listener;
        return this;
    }

    public CircleMenu setOnMenuStatusListener(OnMenuStatusListener listener) {
        statusListener = listener;
        return this;
    }

    /** Opens the menu: the items fan out on a circle round the centre button. */
    public void openMenu() {
        float radius = 80 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < items.size(); i++) {
            double angle = 2 * Math.PI * i / items.size() - Math.PI / 2;
            items.get(i).setTranslationX((float) (radius * Math.cos(angle)));
            items.get(i).setTranslationY((float) (radius * Math.sin(angle)));
            items.get(i).setVisibility(VISIBLE);
        }
        statusListener.onMenuOpened();
    }

    private void close() {
        for (ImageView subMenu : items) {
            subMenu.setVisibility(GONE);
        }
        statusListener.onMenuClosed();
    }

    private ImageView item(int color, int icon) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(color);
        ImageView view = new ImageView(getContext());
        view.setBackground(background);
        view.setImageResource(icon);
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        addView(view, new LayoutParams(size, size, Gravity.CENTER));
        return view;
    }
}
