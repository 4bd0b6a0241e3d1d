// Stand-in for the support library's android.support.v7.app.AppCompatActivity, which Maven
// Central does not serve: the platform's activity, with its fragment manager as the support one.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
