/*
 * Makes a file cache key from its path, optionally followed by ':' and the file's last-modified
 * time.
 */
package cachekey

import app.viewrequest.FailureCause
import java.io.File

internal class FileKeyGenerator(private val addLastModifiedToFileCacheKey: Boolean) : KeyGenerator<File> {
    override fun getKey(data: File, options: FailureCause) =
        if (this.addLastModifiedToFileCacheKey) "${data.path}:${data.lastModified()}" else data.path
}
