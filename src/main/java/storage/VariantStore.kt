/*
 * Contract for one nullable variant string that can be read and replaced.
 */
package storage

interface VariantStore {
    var variant: String?
}
