// Stand-in (replacement) for the platform's preferences: test mode is the system property ship.testMode.
package fleet.preferences

fun isFleetTestMode(): Boolean = System.getProperty("ship.testMode").toBoolean()
