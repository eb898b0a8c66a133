/*
 * Four build types, including UNKNOWN. @Keep keeps the constants through code shrinking.
 */
package com.elvelin.felis.core.info

import androidx.annotation.Keep

@Keep
enum class AppBuildType {
    UNKNOWN,
    DEBUG,
    PROD,
    RELEASE
}
