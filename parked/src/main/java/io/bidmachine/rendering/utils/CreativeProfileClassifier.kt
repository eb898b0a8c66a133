/*
 * Guesses a creative profile from ad markup by scanning it for known substrings and regex patterns
 * in a fixed priority order. The markup and both marker lists are lowercased, so matching ignores
 * case, and the first rule that matches wins. Every match is tagged as an ADM hint, while markup
 * that matches nothing gets the shared REGULAR/NONE default.
 */
package io.bidmachine.rendering.utils

import io.bidmachine.rendering.model.engagedclick.CreativeProfile
import io.bidmachine.rendering.model.engagedclick.CreativeProfileInfo
import io.bidmachine.rendering.model.engagedclick.ProfileSource

internal object CreativeProfileClassifier {
    /**
     * Any hit marks the creative as likely playable; this list is checked before all other rules.
     */
    private val playableMarkers = listOf(
        "appdata.playable",
        "\"type\":\"p\"",
        "playable_click",
        "engaged_click_tracker",
        "tmlPlay",
        "window.dapi",
        "playable.js",
        "asset_provider=luna",
        "af_ad_type=playable",
        "af_ad_format=playable",
        "game.js",
        "playableInteraction",
        "playablefactory",
    ).map { it.lowercase() }

    /**
     * Lowercased like the markup, so mixed-case entries such as requestAnimationFrame still match.
     */
    private val canvasMarkers = listOf(
        "<canvas",
        "webgl",
        "requestAnimationFrame",
        "ontouchstart",
        "phaser",
        "pixi",
        "cocos",
        "createjs",
        "playcanvas",
        "three.js",
        "bamAdConfig",
    ).map { it.lowercase() }

    /**
     * Matches addEventListener calls whose event name starts with touch or pointer, with an
     * optional quote or backtick before it.
     */
    private val touchListenerPatterns = listOf(
        Regex("addEventListener\\s*\\(\\s*[\"'`]?(touch|pointer)", RegexOption.IGNORE_CASE),
    )

    /**
     * Also matches https sources, since only the "http" prefix is required.
     */
    private val scriptSrcPattern =
        Regex("<script[^>]*src\\s*=\\s*[\"']?http", RegexOption.IGNORE_CASE)

    fun classifyByMarkup(adm: String): CreativeProfileInfo {
        val admLower = adm.lowercase()
        val profile = when {
            playableMarkers.any { admLower.contains(it) } -> CreativeProfileInfo(CreativeProfile.LIKELY_PLAYABLE, ProfileSource.ADM_HINT)
            canvasMarkers.any { admLower.contains(it) } -> CreativeProfileInfo(CreativeProfile.INTERACTIVE_HTML, ProfileSource.ADM_HINT)
            touchListenerPatterns.any { it.containsMatchIn(admLower) } -> CreativeProfileInfo(CreativeProfile.INTERACTIVE_HTML, ProfileSource.ADM_HINT)
            // Only short markup counts here: a 300-char tag with an external script src is
            // interactive, while the same tag inside 2,000 chars falls through to the default.
            admLower.length <= 1_500 && scriptSrcPattern.containsMatchIn(admLower) ->
                CreativeProfileInfo(CreativeProfile.INTERACTIVE_HTML, ProfileSource.ADM_HINT)

            else -> CreativeProfileInfo.DEFAULT_CREATIVE_PROFILE_INFO
        }
        return profile
    }

}
