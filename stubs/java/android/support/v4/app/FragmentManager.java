// Stand-in for the Android Support Library's FragmentManager: a thin wrapper that hands every call
// on to the platform android.app.FragmentManager of the hosting activity.
package android.support.v4.app;

public class FragmentManager {

    public static final int POP_BACK_STACK_INCLUSIVE = android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE;

    private final android.app.FragmentManager platform;

    public FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(platform.beginTransaction());
    }

    public boolean popBackStackImmediate(String name, int flags) {
        return platform.popBackStackImmediate(name, flags);
    }

    public int getBackStackEntryCount() {
        return platform.getBackStackEntryCount();
    }

    public Fragment findFragmentById(int id) {
        return (Fragment) platform.findFragmentById(id);
    }

    public boolean executePendingTransactions() {
        return platform.executePendingTransactions();
    }
}
