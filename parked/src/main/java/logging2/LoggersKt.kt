/*
 * Returns the c_2 that e_2.k produces for the given name.
 */
package logging2

import vj.c_2
import vj.e_2

public fun getLogger2(name: String): c_2 = e_2.k(name)
