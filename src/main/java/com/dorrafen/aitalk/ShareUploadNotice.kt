package com.dorrafen.aitalk

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * The share-upload notification (channel [NotificationChannels.SHARE_PREP]):
 * cleared when it no longer applies, e.g. when the page opens its file picker.
 */
object ShareUploadNotice {

    /** The id the share-upload notification is posted under. */
    const val NOTIF_ID = 2004

    /** Cancels the share-upload notification and logs [why]. */
    fun clear(ctx: Context, why: String) {
        // Cancelling an id that is not showing is a no-op, so this is safe to call at any time.
        try {
            NotificationManagerCompat.from(ctx).cancel(NOTIF_ID)
            TBLog.log("share.notice CLEARED why=$why")
        } catch (t: Throwable) {
            TBLog.log("share.notice CLEAR FAILED why=$why cls=${t.javaClass.simpleName}")
        }
    }
}
