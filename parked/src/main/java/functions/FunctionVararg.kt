/*
 * Function type taking any number of nullable arguments, passed as one vararg array.
 */
package functions

import kotlin.jvm.internal.FunctionBase

interface FunctionVararg<out R> : lang.Function<R>, FunctionBase<R> {

    operator fun invoke(vararg args: Any?): R
}
