/* Stand-in for the circle-menu library's listener (no registry serves it): the chosen item's index. */
package com.hitomi.cmlibrary;

public interface OnMenuSelectedListener {
    void onMenuSelected(int index);
}
