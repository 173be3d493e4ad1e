/* Stand-in for android.support.v4.app.FragmentActivity from the Android support library, which
 * is not served. Glide 3.8.0 has a Glide.with(android.support.v4.app.FragmentActivity) overload,
 * and javac needs the class (and its place under Activity) to resolve any Glide.with(...) call.
 * Glide's instanceof check on a Context also loads it at run time; no project Activity extends it. */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
