/*
 * Wraps another c_2 as a c_2.d_2: a(), b() and c() come straight from the delegate, while d()
 * turns the delegate into a read channel and passes it, with the call context, the length from a()
 * and the listener, to ch.a_2.a.
 */
package app.content

import eh.g_2
import eh.o_2
import hh.c_2
import io.ktor.utils.io.n_2
import ti.x1_2
import yh.i_2

class ObservableContent(
    private val delegate: c_2,
    private val callContext: i_2,
    private val listener: ProgressListener,
) : c_2.d_2() {

    override fun a(): Long? = delegate.a()
    override fun b(): g_2? = delegate.b()
    override fun c(): o_2 = delegate.c()

    override fun d(): io.ktor.utils.io.e_2 {
        val source = toReadChannel(delegate)
        return ch.a_2.a(source, callContext, a(), listener)
    }

    /**
     * c_2.b_2 recurses on its own d(), and c_2.e_2 runs its d() inside the block given to n_2.h on
     * callContext.
     */
    private fun toReadChannel(content: c_2): io.ktor.utils.io.e_2 = when (content) {
        is c_2.a_2 -> io.ktor.utils.io.b_2.c(content.d())
        is c_2.b_2 -> toReadChannel(content.d())
        is c_2.c_3 -> io.ktor.utils.io.e_2.a.a()
        is c_2.d_2 -> content.d()
        is c_2.e_2 -> n_2.h(x1_2.a, callContext, true) {
            // writes the content into the writer's channel
            content.d(this.a())
        }.b()
    }
}
