/*
 * An input stream with no bytes, where read always returns -1 for end of stream.
 */
package felis.support

import java.io.InputStream

class EmptyInputStream : InputStream() {
    override fun read(): Int = -1
}
