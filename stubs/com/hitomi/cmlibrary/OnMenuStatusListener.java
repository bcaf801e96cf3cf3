/* Stand-in for the circle-menu library's listener (no registry serves it): the menu opened or closed. */
package com.hitomi.cmlibrary;

public interface OnMenuStatusListener {
    void onMenuOpened();

    void onMenuClosed();
}
