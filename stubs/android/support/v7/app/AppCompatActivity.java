// Stand-in for the support library's AppCompatActivity, which no package registry here serves.
// Every member that the app calls on it comes from android.app.Activity.
package android.support.v7.app;

/**
 * Adds nothing here; the library's class extends FragmentActivity with a support action bar.
 */
public class AppCompatActivity extends android.app.Activity {
}
