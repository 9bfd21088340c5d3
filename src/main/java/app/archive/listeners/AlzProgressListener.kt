package app.archive.listeners

import app.archive.ExtractCallback
import app.comic.pages.AlzReader
import decorder.scapDec.UnEgg

// Cancels the running UnEgg task on any notification once the owning AlzReader is cancelled.
class AlzProgressListener(private val alzReader: AlzReader) : ExtractCallback {

    /**
     * Progress values are not recorded; each callback only checks for cancellation.
     */
    override fun onProgress(progress: Int) {
        if (alzReader.cancelled) {
            UnEgg.cancelTask()
        }
    }

    override fun onFileStart(name: String?) {
        if (alzReader.cancelled) {
            UnEgg.cancelTask()
        }
    }

    override fun onFileDone(name: String?) {
        if (alzReader.cancelled) {
            UnEgg.cancelTask()
        }
    }
}
