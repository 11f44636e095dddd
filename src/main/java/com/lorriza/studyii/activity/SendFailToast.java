/*
 * Shows a short toast with the sendfail string over the held Writing activity; as a Runnable it
 * can be handed to runOnUiThread or a Handler.
 */
package com.lorriza.studyii.activity;

import android.widget.Toast;

import com.lorriza.studyii.R;

class SendFailToast implements Runnable {
    final Writing outer;

    SendFailToast(Writing outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        Toast.makeText(this.outer, this.outer.getResources().getString(R.string.sendfail), Toast.LENGTH_SHORT).show();
    }
}
