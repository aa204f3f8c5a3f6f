/*
 * Stand-in for the old Android support library's AppCompatActivity, which no registry here serves.
 * A plain Activity, nothing else.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
