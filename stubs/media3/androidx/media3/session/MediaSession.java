// Stand-in for Media3's MediaSession (Media3 is not served here): holds the player and the session activity.
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;
import androidx.media3.common.Player;

public final class MediaSession {
    public static final class ControllerInfo {}

    private final Player player;
    private final PendingIntent sessionActivity;

    private MediaSession(Player player, PendingIntent sessionActivity) { this.player = player; this.sessionActivity = sessionActivity; }

    public Player getPlayer() { return player; }
    /**
     * Does nothing, unlike Media3, where it ends the session and disconnects its controllers.
     */
    public void release() {}

    public static final class Builder {
        private final Player player;
        private PendingIntent activity;
        public Builder(Context context, Player player) { this.player = player; }
        public Builder setSessionActivity(PendingIntent activity) { this.activity = activity; return this; }
        public MediaSession build() { return new MediaSession(player, activity); }
    }
}
