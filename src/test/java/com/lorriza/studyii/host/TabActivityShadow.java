package com.lorriza.studyii.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host part: lets TabActivity run as Android's own (Robolectric's shadow keeps tabs out of the layout). */
@Implements(TabActivity.class)
public class TabActivityShadow extends ShadowActivity {
}
