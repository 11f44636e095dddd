/*
 * Shows a small untitled screen with a fixed heading, the text from the intent's "message" extra
 * and the time at which the popup opened. OK opens Intro and closes the popup; Cancel only closes
 * it.
 */
package com.lorriza.studyii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorriza.studyii.activity.Intro;

// Popup shown by FCMMessagingService when the institute sends a message while the app is not on the screen.
public class PopupNoti extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before setContentView; asking for a window feature after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup);

        // A missing extra gives null, which TextView shows as empty text.
        String message = getIntent().getStringExtra("message");

        ((TextView) findViewById(R.id.txtPop)).setText(getResources().getString(R.string.popup1));
        ((TextView) findViewById(R.id.txtPop3)).setText(message);
        ((TextView) findViewById(R.id.txtPopTime)).setText(Helper.GetTime());

        ((Button) findViewById(R.id.popup_ok)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(PopupNoti.this, Intro.class);
                // Intro is started in a new task and the popup finishes itself, so the popup does
                // not stay behind Intro.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        ((Button) findViewById(R.id.popup_cancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
