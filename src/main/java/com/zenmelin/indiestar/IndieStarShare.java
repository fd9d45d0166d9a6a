/*
 * An activity that only runs the default Activity setup and shows nothing.
 */
package com.zenmelin.indiestar;

import android.app.Activity;
import android.os.Bundle;

public class IndieStarShare extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
