/*
 * Stand-in for Mob SecVerify's CustomViewClickListener: gets the registered custom view that was
 * tapped on the authorisation page.
 */
package com.mob.secverify;

import android.view.View;

public interface CustomViewClickListener {

    void onClick(View view);
}
