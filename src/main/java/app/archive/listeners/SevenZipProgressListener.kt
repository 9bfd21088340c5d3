/*
 * Each per-file callback writes the name and progress fields of the shared SevenZipPageSource and
 * checks its cancelled flag, so Un7Zip is stopped at the next file start, progress or file end
 * notice; the listing and error notices do nothing.
 */
package app.archive.listeners

import app.comic.pages.SevenZipPageSource
import decorder.scapDec.Un7Zip
import org.test.flashtest.zip.seven.ISevenNotify

// Reports 7-Zip extraction progress back to the owning SevenZipPageSource and cancels the task
// once the reader is cancelled.
class SevenZipProgressListener(private val pageSource: SevenZipPageSource) : ISevenNotify {

    override fun onFilesListed(names: Array<String?>?) = Unit

    override fun onFileStart(name: String) {
        pageSource.name = name
        // totalSize is fixed at 100 and bytesRead counts files started, so progress runs 0 to 100
        // for each file.
        pageSource.totalSize = 100
        pageSource.bytesRead++
        pageSource.progress = 0
        if (pageSource.cancelled) {
            Un7Zip.cancelTask()
        }
    }

    override fun onProgress(progress: Int) {
        pageSource.progress = progress.toLong()
        if (pageSource.cancelled) {
            Un7Zip.cancelTask()
        }
    }

    override fun onFileEnd(name: String?) {
        pageSource.progress = pageSource.totalSize
        if (pageSource.cancelled) {
            Un7Zip.cancelTask()
        }
    }

    override fun onError(error: Int) = Unit
}
