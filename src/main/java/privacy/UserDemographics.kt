/*
 * Age, as text, is the current year minus yearOfBirth; a year of 0 or below gives null.
 */
package privacy

import java.util.Calendar

class UserDemographics(val yearOfBirth: Int, val gender: String?) {
    val age: String? = if (yearOfBirth > 0) (Calendar.getInstance()[Calendar.YEAR] - yearOfBirth).toString() else null

}
