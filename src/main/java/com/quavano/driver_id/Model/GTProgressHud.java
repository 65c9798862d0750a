package com.quavano.driver_id.Model;

import android.content.Context;

import com.bigkoo.svprogresshud.SVProgressHUD;

/**
 * The app's progress HUD: SVProgressHUD with a dismiss that takes the box away at once, so that a
 * result text can follow a spinner without both showing.
 */
public class GTProgressHud extends SVProgressHUD {

    public GTProgressHud(Context context) {
        super(context);
    }

    public void dismissImmediately() {
        remove(getBox());
    }
}
