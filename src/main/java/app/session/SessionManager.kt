/*
 * Keeps MRAID and VAST sessions in two separate concurrent maps keyed by id; register returns the
 * key for later lookup, and removal also closes or disposes the session it takes out.
 */
package app.session

import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of live MRAID sessions, keyed by session id.
 */
object SessionManager {

    private val sessions = ConcurrentHashMap<String, MraidSession>()
    private val vastSessions = ConcurrentHashMap<String, VastSession>()

    fun register(session: MraidSession): String {
        sessions[session.sessionId] = session
        return session.sessionId
    }

    fun find(sessionId: String): MraidSession? = sessions[sessionId]

    fun remove(sessionId: String): MraidSession? {
        val s = sessions.remove(sessionId)
        // Marking the session closed detaches its close-command forwarding; an unknown id returns
        // null and changes nothing.
        s?.markClosed()
        return s
    }

    fun register(session: VastSession): String {
        vastSessions[session.id] = session
        return session.id
    }

    fun findVast(sessionId: String): VastSession? = vastSessions[sessionId]

    fun removeVast(sessionId: String): VastSession? = vastSessions.remove(sessionId)?.also { it.dispose() }
}
