/*
 * Describes three notification channels and turns each one into a NotificationCompat.Builder on
 * demand. A ChannelSpec builds its NotificationChannel on the first createBuilder call and keeps
 * it. On every call it then registers that channel through NotificationManagerCompat with the
 * application context, first deleting the same id when deleteBeforeCreate is set. The shared
 * logger records a failed deletion, and channel creation still goes ahead after it.
 */
package jp.solvolor.Player.service;

import android.app.NotificationChannel;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import jp.solvolor.LibUtil.Logger;

public final class NotificationHelper {

    public static final NotificationHelper INSTANCE = new NotificationHelper();
    private static final Logger logger = new Logger("NotificationHelper");
    /**
     * Importance 3, 4 and 2 below are the NotificationManager levels default, high and low. The
     * general and alarm-check channels are silent, and only the general one is deleted and
     * recreated on each builder.
     */
    public static final ChannelSpec generalChannel = new ChannelSpec(
        "general",
        3,
        "再生サービス",
        "アプリの再生中/待機中に表示されます",
        true,
        true
    );
    public static final ChannelSpec myListChannel = new ChannelSpec(
        "myList",
        4,
        "マイリスト通知",
        "マイリスト番組の時刻が近くなると発生する通知です",
        false,
        false
    );
    public static final ChannelSpec alarmRunningChannel = new ChannelSpec(
        "AlarmRunning",
        2,
        "マイリスト通知のチェック",
        "端末起動直後などにマイリスト番組の時刻を再確認する際に一瞬だけ表示されます。非表示にしても問題ありません。",
        false,
        true
    );

    private NotificationHelper() {
    }

    public static final Logger getLogger() {
        return logger;
    }

    public static final class ChannelSpec {

        /**
         * Null until the first createBuilder; every later call reuses this same channel object.
         */
        private NotificationChannel channel;
        private final String id;
        private final int importance;
        private final String name;
        private final String description;
        private final boolean deleteBeforeCreate;
        private final boolean silent;

        public ChannelSpec(String id, int importance, String name, String description, boolean deleteBeforeCreate, boolean silent) {
            super();
            this.id = id;
            this.importance = importance;
            this.name = name;
            this.description = description;
            this.deleteBeforeCreate = deleteBeforeCreate;
            this.silent = silent;
        }

        public final NotificationCompat.Builder createBuilder(Context context) {
            NotificationChannel channel = this.channel;
            if (channel == null) {
                NotificationChannel notificationChannel = new NotificationChannel(id, this.name, importance);
                notificationChannel.setDescription(this.description);
                if (silent) {
                    // Clearing the sound at channel level is what makes a silent spec silent; the
                    // builder itself sets no sound.
                    notificationChannel.setSound(null, null);
                }
                this.channel = notificationChannel;
                channel = notificationChannel;
            }
            NotificationManagerCompat manager = NotificationManagerCompat.from(context.getApplicationContext());
            // A failed delete is only logged, and the channel is still registered below.
            if (this.deleteBeforeCreate) {
                try {
                    manager.deleteNotificationChannel(id);
                } catch (Throwable error) {
                    getLogger().error(error, "deleteNotificationChannel failed.");
                }
            }
            // Runs on every call, not only the first, so the channel is registered again each time
            // a builder is made.
            manager.createNotificationChannel(channel);
            // The builder refers to the channel by its id only.
            return new NotificationCompat.Builder(context.getApplicationContext(), id);
        }
    }
}
