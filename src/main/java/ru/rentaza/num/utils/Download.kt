/*
 * Streams a URL into a local file through Http, optionally reporting percent progress after each
 * read and letting the callback cancel the download.
 */
package ru.rentaza.num.utils

import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object Download {

    /**
     * @param progress [true] - продолжить
     *                 [false] - закчнить загрузку
     */
    suspend fun download(link: String, file: File, progress: (suspend (progress: Int) -> Boolean)? = null): Boolean {

        // Any existing file is deleted before writing starts.
        if (file.exists())
            file.delete()

        var running = true
        val uri = Uri.parse(link)
        val http = Http(uri)
        http.connect()
        http.inputStream.use { `in` ->
            FileOutputStream(file).use { out ->
                val contentLength = http.size
                if (progress == null)
                    `in`?.copyTo(out)
                else {
                    val buf = ByteArray(65535)
                    var total = 0L
                    // progress is reported after every read, including the final one
                    while (true) {
                        // A null stream counts as zero bytes, so the loop reports progress once
                        // and then ends.
                        val bytes = `in`?.read(buf) ?: 0
                        total += bytes
                        // The +1 avoids dividing by zero when the size is 0; for example, 50 of 99
                        // bytes gives 5000 / 100 = 50.
                        val percent = ((total * 100) / (contentLength + 1)).toInt()
                        // Cancelling skips writing the chunk just read and leaves a partial file,
                        // and the method then returns false.
                        if (!progress(percent)) {
                            running = false
                            break
                        }
                        if (bytes <= 0)
                            break
                        out.write(buf, 0, bytes)
                    }
                    out.flush()
                }
                out.flush()
                out.close()
            }
        }
        http.close()
        return running
    }

}
