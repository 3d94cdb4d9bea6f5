// Stand-in (plain) for the middleware that puts the calling user on each call's context.
package fleet.workspace.user

import fleet.rpc.server.RpcExecutorMiddleware

object UserInjectorRpcExecutorMiddleware : RpcExecutorMiddleware
