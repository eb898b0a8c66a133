/*
 * Error codes for failures when showing an ad. Ids sit under show, with native view problems under
 * show.native.
 */
package app.errors

enum class ShowError2(
    override val id: String,
) : ErrorCode {
    MISSING_VIEW_CONTAINER("show.missing_view_container"),
    NO_NATIVE_VIEWS_GIVEN("show.native.missing_views"),
    AD_NOT_READY("show.ad_not_ready"),
    AD_EXPIRED("show.ad_expired"),
    AD_INCOMPLETE("show.ad_incomplete"),
    UNKNOWN("show.undefined"),
}
