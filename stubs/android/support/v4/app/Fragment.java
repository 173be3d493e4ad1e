/* Stand-in for android.support.v4.app.Fragment from the Android support library, which is not
 * served. Glide 3.8.0 has a Glide.with(android.support.v4.app.Fragment) overload, and javac needs
 * the class to resolve any Glide.with(...) call. Nothing here is used at run time. */
package android.support.v4.app;

public class Fragment {
}
