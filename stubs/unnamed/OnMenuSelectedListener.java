/* Stand-in for the circle-menu library's listener (no registry serves it): the chosen item's index. */
package unnamed;

public interface OnMenuSelectedListener {
    void onMenuSelected(int index);
}
