package com.lorriza.studyii.activity;

import android.widget.Toast;

import com.lorriza.studyii.R;

class WritingClosure17x4 implements Runnable {
    final Writing$17 outer;

    WritingClosure17x4(Writing$17 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        Toast.makeText(this.outer.activity, this.outer.activity.getResources().getString(R.string.sendfail), 0).show();
    }
}
