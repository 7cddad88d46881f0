// Stand-in for the Android Support Library's AppCompatActivity: a platform Activity whose support
// action bar is the platform action bar (set from a Toolbar) and whose support fragment manager wraps
// the platform fragment manager; the platform's up navigation is routed through onSupportNavigateUp.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar platform = getActionBar();
        return platform != null ? new ActionBar(platform) : null;
    }

    public FragmentManager getSupportFragmentManager() {
        // Each call makes a new wrapper; the library keeps one manager object.
        return new FragmentManager(getFragmentManager());
    }

    // Back pops the fragment back stack first, as a support activity does; only an empty stack
    // leaves the activity. (The platform Activity does the same, but Robolectric, the host here,
    // replaces its onBackPressed with a plain finish.)
    @Override
    public void onBackPressed() {
        android.app.FragmentManager fragments = getFragmentManager();
        if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    // The platform calls onNavigateUp when the action bar's home/up item is selected and no
    // onOptionsItemSelected (activity or fragment) took it.
    @Override
    public boolean onNavigateUp() {
        return onSupportNavigateUp();
    }

    public boolean onSupportNavigateUp() {
        return super.onNavigateUp();
    }
}
