/*
 * Where a banner is anchored: nowhere, at the top or at the bottom.
 */
package com.elvelin.sirius.api

enum class BannerAnchor {
    NONE,
    TOP,
    BOTTOM
}
