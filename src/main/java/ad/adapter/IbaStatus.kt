/*
 * Three-state IBA flag that keeps an unset value apart from explicit false and true.
 */
package ad.adapter

enum class IbaStatus {
    IBA_NOT_SET,
    IBA_SET_TO_FALSE,
    IBA_SET_TO_TRUE,
}
