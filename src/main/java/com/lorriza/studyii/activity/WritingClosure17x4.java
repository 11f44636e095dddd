package com.lorriza.studyii.activity;

import android.widget.Toast;

import com.lorriza.studyii.R;

class WritingClosure17x4 implements Runnable {
    final Writing outer;

    WritingClosure17x4(Writing outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        Toast.makeText(this.outer, this.outer.getResources().getString(R.string.sendfail), 0).show();
    }
}
