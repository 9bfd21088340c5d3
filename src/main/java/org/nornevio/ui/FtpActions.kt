package org.nornevio.ui

import org.nornevio.FtpRemoteSiteActivity
import org.nornevio.deleteSelectedFiles
import org.nornevio.downloadSelectedFiles
import org.nornevio.uploadSelectedFiles
import ftp.FtpFile

// Static command wrappers (deleteFiles / downloadFiles / uploadFiles). They forward the activity,
// and for the first two an optional FtpFile, to the module-level helpers.
object FtpActions {
    /**
     * Lets Java callers write FtpActions.deleteFiles(...) without going through INSTANCE.
     */
    @JvmStatic
    fun deleteFiles(activity: FtpRemoteSiteActivity, file: FtpFile?) = activity.deleteSelectedFiles(file)

    @JvmStatic
    fun downloadFiles(activity: FtpRemoteSiteActivity, file: FtpFile?) = activity.downloadSelectedFiles(file)

    /**
     * The only wrapper without a file argument; it forwards just the activity.
     */
    @JvmStatic
    fun uploadFiles(activity: FtpRemoteSiteActivity) = activity.uploadSelectedFiles()
}
