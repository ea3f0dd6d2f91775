/*
 * Copies the content behind a URI into a temp folder under the app's external files directory, and
 * returns the paths of the app's standard storage directories, most of them read from
 * AppContext.application(). copyUriToExternalFiles reads through the content resolver and writes
 * through a 1024-byte buffer. AppContext.attachApplication must have run before any call except
 * isExternalStorageMounted.
 */
package app.context

import android.net.Uri
import android.os.Environment
import android.util.Log
import app.context2.AppContext
import com.blankj.utilcode.util.FileUtils
import com.bravovio.util.HashUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object StorageManager {

    /**
     * Copy to the external files dir of [AppContext.application], under temp/
     * @return The new path of the file after copying.
     */
    fun copyUriToExternalFiles(uri: Uri, fileName: String): String {
        // Stays empty unless a stream opens and external files storage exists, so an empty return
        // means nothing was copied.
        var targetPath = ""
        var input: InputStream? = null
        try {
            input = AppContext.application().contentResolver.openInputStream(uri)
            // getExternalFilesDir(null) gives null when shared storage is unavailable, and then
            // the copy is skipped.
            if (input != null && getExternalFilesDirPath() != null) {
                val targetFileDir = getExternalFilesDirPath() + File.separator + "temp"
                targetPath = "$targetFileDir/$fileName"

                val dirFile = File(targetFileDir)
                if (!dirFile.exists()) {
                    dirFile.mkdirs()
                }

                val targetFile = File(targetPath)
                // A file already at this path is returned as it is, without reading the URI, so
                // two different URIs given the same fileName both get the first copy.
                if (targetFile.exists()) return targetPath

                var out: BufferedOutputStream? = null
                var inBuf: BufferedInputStream? = null
                try {
                    val fileOut = FileOutputStream(targetFile)
                    inBuf = BufferedInputStream(input)
                    out = BufferedOutputStream(fileOut)
                    val byteArray = ByteArray(1024)
                    // read returns -1 at end of stream, which ends the loop; each chunk is flushed
                    // right after it is written.
                    var len = inBuf.read(byteArray)
                    while (len > 0) {
                        out.write(byteArray, 0, len)
                        out.flush()
                        len = inBuf.read(byteArray)
                    }
                    out.close()
                    inBuf.close()
                } catch (e: Exception) {
                    // A failed copy is logged, the partial file is removed and the caller receives an empty path.
                    Log.e("StorageManager", "IOException: $e")
                    targetFile.delete()
                    targetPath = ""
                } finally {
                    out?.close()
                    inBuf?.close()
                }
            }
        } catch (e: Exception) {
            Log.e("StorageManager", "copyUriToExternalFiles: $e")
        } finally {
            // runCatching stops a failure while closing from replacing the result.
            runCatching { input?.close() }
        }
        return targetPath
    }

    /**
     * Builds the name from HashUtils.hash of the URI string plus that string's extension, in the
     * form the fileName argument of copyUriToExternalFiles takes.
     */
    fun getFileName(uri: Uri): String {
        // Uses "jpg" as the extension when FileUtils.getFileExtension gives null or empty for the URI string.
        val fileExtension = if (FileUtils.getFileExtension(uri.toString()).isNullOrEmpty()) {
            "jpg"
        } else {
            FileUtils.getFileExtension(uri.toString())
        }
        return HashUtils.hash(uri.toString()) + "." + fileExtension
    }

    fun getExternalCacheDirPath(): String? {
        return AppContext.application().externalCacheDir?.absolutePath
    }

    fun getExternalFilesDirPath(): String? {
        return AppContext.application().getExternalFilesDir(null)?.absolutePath
    }

    fun getCacheDirPath(): String {
        return AppContext.application().cacheDir.absolutePath
    }

    fun getFilesDirPath(): String {
        return AppContext.application().filesDir.absolutePath
    }

    /**
     * True only when the state equals MEDIA_MOUNTED; a read-only mount returns false.
     */
    fun isExternalStorageMounted(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }
}
