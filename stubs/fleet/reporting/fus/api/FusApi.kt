// Stand-in (plain) for the usage statistics (FUS) API that workspace code reports through.
package fleet.reporting.fus.api

/** Where usage events go. */
interface FusApi

/** Drops every event. */
class NoOpFusApi : FusApi
