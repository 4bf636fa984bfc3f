/*
 * Defines three notification channels and hands out NotificationCompat builders bound to them.
 * Each ChannelInfo builds its NotificationChannel on the first getNotificationBuilder call and
 * keeps it. On every call it registers that channel with the system, deleting it first when
 * deleteBeforeCreate is set, then returns a builder for the channel id.
 */
package jp.solvolor.Player.service

import android.app.NotificationChannel
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import jp.solvolor.LibUtil.LogCategory

/**
 * 通知処理関連
 */
@Suppress("SpellCheckingInspection")
object NotificationHelper {

    /**
     * This channel is deleted and re-created on every builder request, so its default importance
     * and silence are applied again each time.
     */
    @JvmField
    val PlayService = ChannelInfo(
        id = "general",
        importance = NotificationManagerCompat.IMPORTANCE_DEFAULT,
        name = "再生サービス",
        desc = "アプリの再生中/待機中に表示されます",
        deleteBeforeCreate = true,
        forceSilent = true
    )

    @JvmField
    val MyList = ChannelInfo(
        id = "myList",
        importance = NotificationManagerCompat.IMPORTANCE_HIGH,
        name = "マイリスト通知",
        desc = "マイリスト番組の時刻が近くなると発生する通知です"
    )

    @JvmField
    val MyListChecker = ChannelInfo(
        id = "AlarmRunning",
        importance = NotificationManagerCompat.IMPORTANCE_LOW,
        name = "マイリスト通知のチェック",
        desc = "端末起動直後などにマイリスト番組の時刻を再確認する際に一瞬だけ表示されます。" +
                "非表示にしても問題ありません。",
        forceSilent = true
    )

    class ChannelInfo(
        private val id: String,
        private val importance: Int,
        private val name: String,
        private val desc: String,
        private val deleteBeforeCreate: Boolean = false,
        private val forceSilent: Boolean = false
    ) {
        // Built on the first getNotificationBuilder call and reused on later calls, so the
        // constructor values are read only once.
        private var channel: NotificationChannel? = null

        fun getNotificationBuilder(context: Context): NotificationCompat.Builder {
            if (channel == null) {
                channel = NotificationChannel(id, name, importance).apply {
                    description = desc
                    if (forceSilent) {
                        // チャンネル単位で無音にする
                        setSound(null, null)
                    }
                }
            }
            val manager = NotificationManagerCompat.from(context.applicationContext)
            if (deleteBeforeCreate) {
                // 既存のチャンネルを削除してから作り直す
                try {
                    manager.deleteNotificationChannel(id)
                } catch (e: Throwable) {
                    // A failed delete is only logged, and creation still goes ahead.
                    log.w(e, "deleteNotificationChannel failed.")
                }
            }
            // Runs on every call so the channel is registered before the builder, which carries
            // only the id, is used to post.
            manager.createNotificationChannel(channel!!)
            return NotificationCompat.Builder(context.applicationContext, id)
        }
    }

    private val log = LogCategory("NotificationHelper")
}
