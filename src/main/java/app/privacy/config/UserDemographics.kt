/*
 * Holds a birth year and gender and works out an age string once, when the object is built.
 */
package app.privacy.config

import androidx.annotation.RestrictTo

import java.util.Calendar

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class UserDemographics(val yearOfBirth: Int, val gender: String?) {
  /**
   * The age is read only at construction, so it does not change later; a yearOfBirth of 0 or less
   * gives null.
   */
  val age: String? = if (yearOfBirth > 0) {
    (Calendar.getInstance()[Calendar.YEAR] - yearOfBirth).toString()
  } else {
    null
  }
}
