/*
 * Describes each notification the NotificationManager holds as one readable line, for tests and
 * scripts to compare. A line is built from the notification's extras, its channel, the "data"
 * extra of the intent behind its content PendingIntent, and, for the pz_notification layout, the
 * title and message that layout shows.
 */
package com.zalnerix.matchville.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalnerix.matchville.resources.R;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's status bar, for script lines and tests: the notifications the app shows now.
 */
public final class Notifications {

    private Notifications() {
    }

    /** One entry per notification shown: title, text, sub text, channel, sound, data, custom layout. */
    public static List<String> shown() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Title and text always appear and print "null" when missing; the sub text is added
            // only when it is set.
            StringBuilder line = new StringBuilder("title=").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" text=").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) != null) {
                line.append(" sub=").append(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
            }
            line.append(" channel=").append(n.getChannelId());
            if (n.contentIntent != null) {
                // getSavedIntent gives the intent the PendingIntent was created from, so this is
                // the data extra the app attached, or null if it attached none.
                line.append(" data=").append(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("data"));
            }
            // The custom views are applied into a throwaway FrameLayout to read what they would
            // display; other custom layouts are not expanded.
            if (n.contentView != null && n.contentView.getLayoutId() == R.layout.pz_notification) {
                View view = n.contentView.apply(context, new FrameLayout(context));
                line.append(" layout=pz_notification(").append(((TextView) view.findViewById(R.id.title)).getText())
                        .append(", ").append(((TextView) view.findViewById(R.id.message)).getText()).append(")");
            }
            shown.add(line.toString());
        }
        return shown;
    }
}
