/*
 * Serves as a base for activities that host a YouTube player: a subclass supplies the provider
 * through getYouTubePlayerProvider and still has to implement onInitializationSuccess. A failed
 * initialization with a user-recoverable error shows the library's error dialog under request code
 * 2. Any other error is shown as a long toast. When that dialog returns, initialization is tried
 * again with the app's developer key and this activity as the listener.
 */
package com.lorriza.studyii.activity;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.lorriza.studyii.Helper;

public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

	// not 0 or 1 (Contents), nor 100-104 or 1000-1004 (Writing): the subclasses pass every result on to here
	private static final int RECOVERY_DIALOG_REQUEST = 2;

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			Toast.makeText(this, errorReason.toString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The retry runs whatever the result code is, so leaving the dialog without acting also
		// re-initializes.
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			// Retry initialization if user performed a recovery action
			getYouTubePlayerProvider().initialize(Helper.YOUTUBE_DEVELOPER_KEY, this);
		}
	}

	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
