// Stand-in for the host runtime's entry activity (not served by any registry): the host would run
// the app's script pages here. It only gives the app an Activity to extend and its getContext().
package io.dcloud;

import android.app.Activity;
import android.content.Context;

public class PandoraEntryActivity extends Activity {
    public Context getContext() {
        return this;
    }
}
