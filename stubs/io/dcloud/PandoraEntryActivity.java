/*
 * Stand-in for the uni-app host runtime (not served, not rebuilt): the app's page activity; the
 * host shows the page's components in its content view.
 */
package io.dcloud;

import android.app.Activity;

public class PandoraEntryActivity extends Activity {
}
