package consent

import app.async.SuspendProvider

/**
 * The consent-dependent settings (general config, analytics groups, device info): the role that
 * SuspendProvider plays, under the name its callers use.
 */
typealias ConsentStore = SuspendProvider
