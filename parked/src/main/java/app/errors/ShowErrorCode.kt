/*
 * Lists failure codes for showing an ad; each constant exposes its fixed dot-separated string as
 * the ErrorCode id.
 */
package app.errors

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class ShowErrorCode(private val errorId: String) : ErrorCode {
    MISSING_VIEW_CONTAINER("show.missing_view_container"),
    /**
     * This id adds a native segment, unlike the other show ids.
     */
    NO_NATIVE_VIEWS_GIVEN("show.native.missing_views"),
    AD_NOT_READY("show.ad_not_ready"),
    AD_EXPIRED("show.ad_expired"),
    AD_INCOMPLETE("show.ad_incomplete"),
    UNKNOWN("show.undefined");

    override val id: String get() = errorId
}
