package com.lorriza.studyii.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host part: lets TabHost lay out its tabs as Android's own. */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {
}
