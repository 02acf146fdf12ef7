package activity;

import android.app.Activity;

/**
 * MainActivity's base.
 */
public abstract class BaseActivity extends Activity {
}
