/*
 * Ad sizes in dp, where FIT_PARENT and MAX_ADAPTIVE carry -1 for both width and height.
 */
package ads.mediation

enum class AdSize(private var widthDp: Int, private var heightDp: Int) {
    NORMAL(320, 50),
    FIT_PARENT(-1, -1),
    MAX_ADAPTIVE(-1, -1);

    companion object
}
