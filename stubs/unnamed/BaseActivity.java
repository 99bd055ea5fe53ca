package unnamed;

import android.app.Activity;

/**
 * Stand-in for the front end engine's activity, which is not part of this project. It adds
 * nothing to android.app.Activity.
 */
public class BaseActivity extends Activity {
}
