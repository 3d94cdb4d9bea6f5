// Stand-in for the platform's module layer loader, which the dock hands in; nothing of it is called here.
package fleet.modules.api

interface FleetModuleLayerLoader
