// Stand-in for the YouTube Android Player API's YouTubeBaseActivity (not served by Maven Central): the base Activity
// of screens that hold a YouTubePlayerView. Studyii uses nothing of it beyond Activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
