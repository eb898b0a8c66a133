@file:JvmName("DirectoryGlobs")
@file:JvmMultifileClass

package files

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Lists the entries of this directory whose names match [glob].
 */
@Throws(IOException::class)
fun Path.listMatching(glob: String = "*"): List<Path> {
    // use closes the stream even if listing throws; all entries are read before closing.
    return Files.newDirectoryStream(this, glob).use { it.toList() }
}
