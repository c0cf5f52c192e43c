/*
 * Base activity whose findId looks up a view by resource name and casts it to the caller's type.
 */
package com.melvilia.gamesdk.component.base;

import android.app.Activity;
import android.view.View;

import com.melvilia.gamesdk.pro.util.ResourceIds;

public class BaseActivity extends Activity {

    public <T extends View> T findId(String idName) {
        return (T) findViewById(ResourceIds.getViewId(this, idName));
    }

    public Activity getActivity() {
        return this;
    }
}
