/*
 * Three outcomes of a privacy check: passed, failed or unknown.
 */
package privacy

enum class PrivacyCheckResult {
    PASSED,
    FAILED,
    UNKNOWN;
}
