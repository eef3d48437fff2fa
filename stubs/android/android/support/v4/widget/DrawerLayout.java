// Stand-in for the support library's DrawerLayout, which support-v4 r7 predates: only the names
// trackevent.TrackEvent_GB uses (the simple name of DrawerLayout.DrawerListener).
package android.support.v4.widget;

public class DrawerLayout {

    /**
     * Empty in this stub; the support library's DrawerListener declares drawer slide, opened,
     * closed and state-change callbacks.
     */
    public interface DrawerListener {
    }
}
