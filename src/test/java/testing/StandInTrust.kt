package testing

/**
 * ads.vast.net.Http builds its own OkHttp client on the default trust, so a test class that calls the stand-in server
 * through it makes the stand-in's certificate that trust (trust()) and gives the old settings back afterwards (restore()).
 */
object StandInTrust {
    private val settings = mapOf(
        "javax.net.ssl.trustStore" to StandInTrust::class.java.classLoader!!.getResource("stand-in-tls.p12")!!.path,
        "javax.net.ssl.trustStoreType" to "PKCS12",
        "javax.net.ssl.trustStorePassword" to "stand-in",
    )
    private val saved = settings.keys.associateWith { System.getProperty(it) }

    fun trust() = settings.forEach { (key, value) -> System.setProperty(key, value) }

    fun restore() = saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
}
