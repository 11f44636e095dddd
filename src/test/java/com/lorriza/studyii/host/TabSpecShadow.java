package com.lorriza.studyii.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host part: lets TabHost.TabSpec keep its indicator and content as Android's own. */
@Implements(TabHost.TabSpec.class)
public class TabSpecShadow {
}
