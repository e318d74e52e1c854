package com.dorrafen.aitalk

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Download-complete receiver.
 *
 * Looks the manifest up from the download id it is handed; downloads that
 * were never registered through [expect] are ignored.
 *
 * The in-process poller and this receiver can both learn of one completion.
 * They do not both install it: [AppUpdater.markHandled] arbitrates, and only
 * the winner verifies.
 */
class UpdateDownloadReceiver : BroadcastReceiver() {

    companion object {
        /** Download id → the manifest it should install. */
        private val pending = HashMap<Long, AppUpdater.Manifest>()

        /**
         * The lock is the companion object, so expect and take never overlap.
         */
        @Synchronized
        fun expect(id: Long, m: AppUpdater.Manifest) {
            // Registering the same id again replaces the manifest it maps to.
            pending[id] = m
        }

        @Synchronized
        private fun take(id: Long): AppUpdater.Manifest? = pending.remove(id)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        // A missing extra gives -1, which take() won't find unless -1 was registered.
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // take() removes the entry, so a repeat broadcast for this id is ignored.
        val m = take(id) ?: return  // not one of ours
        val dm = context.getSystemService(DownloadManager::class.java)
        // A null or empty cursor counts as a failure.
        val status = dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
            if (c.moveToFirst()) c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            else DownloadManager.STATUS_FAILED
        } ?: DownloadManager.STATUS_FAILED
        // The entry was already removed above, so a failed id is not handled again here.
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            TBLog.log("update.download FAILED id=$id status=$status")
            return
        }
        // Only the caller that gets true from markHandled goes on to verify and install.
        if (!AppUpdater.markHandled(id)) {
            // The poller got here first and owns the install; stand down.
            TBLog.log("update.download complete id=$id — already handled by the poller, receiver stands down")
            return
        }
        TBLog.log("update.download complete id=$id v=${m.versionCode} — verifying (via broadcast)")
        AppUpdater.verifyAndInstall(context, id, m)
    }
}
