// Stand-in for the Android Support Library's Fragment: the platform android.app.Fragment already
// offers every member the app's screens use, so this class only gives them the support name.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
