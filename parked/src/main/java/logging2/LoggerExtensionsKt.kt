/*
 * Adds an isDebugEnabled property to c_2 that returns the result of its k().
 */
package logging2

import vj.c_2

inline val c_2.isDebugEnabled: Boolean get() = k()
