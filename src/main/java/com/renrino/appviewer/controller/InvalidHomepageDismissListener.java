/*
 * Does nothing beyond the dialog closing itself when the invalid-homepage notice is dismissed; the
 * stored homepage is unchanged.
 */
package com.renrino.appviewer.controller;

import android.content.DialogInterface;

class InvalidHomepageDismissListener implements android.content.DialogInterface.OnClickListener {
    final HomepageOkListener homepageListener;

    InvalidHomepageDismissListener(HomepageOkListener homepageListener) {
        this.homepageListener = homepageListener;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
    }
}
