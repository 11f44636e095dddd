// Stand-in for the Android Support Library's NotificationCompat (not served by Maven Central): only the members Studyii calls.
// The Builder hands everything to the framework's Notification.Builder. On API 26+ a notification needs a channel:
// a Builder made without one gets a default channel, created in build() if it does not exist yet.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

    public static final int PRIORITY_HIGH = 1;

    public static class Builder {
        private static final String DEFAULT_CHANNEL_ID = "default";

        private final Context mContext;
        private final String mChannelId;
        private final Notification.Builder mBuilder;

        public Builder(Context context) {
            this(context, null);
        }

        public Builder(Context context, String channelId) {
            mContext = context;
            mChannelId = channelId;
            if (Build.VERSION.SDK_INT >= 26 && channelId != null) {
                mBuilder = new Notification.Builder(context, channelId);
            } else {
                mBuilder = new Notification.Builder(context);
            }
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setPriority(int priority) {
            mBuilder.setPriority(priority);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Notification build() {
            // Unlike the support library's NotificationCompat.Builder, which never creates a
            // channel, this stub creates the shared "default" channel, labelled with the app's
            // name, and assigns it on API 26+ when the Builder got no channel id.
            if (Build.VERSION.SDK_INT >= 26 && mChannelId == null) {
                NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                    CharSequence name = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
                    nm.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
                }
                mBuilder.setChannelId(DEFAULT_CHANNEL_ID);
            }
            return mBuilder.build();
        }
    }
}
