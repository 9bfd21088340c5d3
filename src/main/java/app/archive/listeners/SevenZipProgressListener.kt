package app.archive.listeners

import app.comic.pages.SevenZipPageSource
import decorder.scapDec.Un7Zip
import org.test.flashtest.zip.seven.ISevenNotify

// Reports 7-Zip extraction progress back to the owning SevenZipPageSource and cancels the task
// once the reader is cancelled.
class SevenZipProgressListener(private val rarReader: SevenZipPageSource) : ISevenNotify {

    /**
     * The file list and error codes are ignored.
     */
    override fun onFilesListed(names: Array<String?>?) = Unit

    override fun onFileStart(name: String) {
        rarReader.name = name
        // A fixed total of 100 makes progress a percentage.
        rarReader.totalSize = 100
        rarReader.bytesRead++
        rarReader.progress = 0
        // Cancellation is checked on every callback, so it takes effect at the next notification.
        if (rarReader.cancelled) {
            Un7Zip.cancelTask()
        }
    }

    override fun onProgress(progress: Int) {
        rarReader.progress = progress.toLong()
        if (rarReader.cancelled) {
            Un7Zip.cancelTask()
        }
    }

    override fun onFileEnd(name: String?) {
        // Marks the file complete as 100 percent.
        rarReader.progress = rarReader.totalSize
        if (rarReader.cancelled) {
            Un7Zip.cancelTask()
        }
    }

    override fun onError(error: Int) = Unit
}
