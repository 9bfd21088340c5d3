package org.nornevio.ui

import org.nornevio.FtpRemoteSiteActivity
import org.nornevio.deleteSelectedFiles
import org.nornevio.downloadSelectedFiles
import org.nornevio.uploadSelectedFiles
import ftp.FtpFile

// Static command wrappers (onOpenWith / onCreateWith / onRefresh). They forward the activity,
// and for the first two an optional FtpFile, to the module-level helpers.
object FtpActions {
    /**
     * Lets Java callers write FtpActions.onOpenWith(...) without going through INSTANCE.
     */
    @JvmStatic
    fun onOpenWith(activity: FtpRemoteSiteActivity, file: FtpFile?) = activity.deleteSelectedFiles(file)

    @JvmStatic
    fun onCreateWith(activity: FtpRemoteSiteActivity, file: FtpFile?) = activity.downloadSelectedFiles(file)

    /**
     * The only wrapper without a file argument; it forwards just the activity.
     */
    @JvmStatic
    fun onRefresh(activity: FtpRemoteSiteActivity) = activity.uploadSelectedFiles()
}
