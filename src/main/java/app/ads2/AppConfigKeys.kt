package app.ads2

import com.elvelin.inventory.navidad.R

/**
 * String resources that describe the host app to the SDK; a host overrides them in its own res/.
 */
object AppConfigKeys {
    val PRODUCT_NAME = R.string.a11_product_name
    val PLATFORM = R.string.a11_platform
    val FLAVOR = R.string.a11_flavor
    val BUNDLE_NAME = R.string.a11_bundle_name
    val BUILD_TYPE = R.string.a11_build_type
    val APP_LANGUAGE = R.string.a11_app_language
}
