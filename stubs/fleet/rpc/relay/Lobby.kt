// Stand-in (plain) for the relay's lobby: no lobby is reached from here, so its address is a reserved name.
package fleet.rpc.relay

const val productionLobbyAddress = "https://lobby.invalid"
