// Stand-in (plain) for the platform's RPC framework: services are called in process, with no wire format.
package fleet.rpc

open class RemoteApiDescriptor<T : Any>(val name: String) {
  override fun equals(other: Any?): Boolean = other is RemoteApiDescriptor<*> && other.name == name
  override fun hashCode(): Int = name.hashCode()
}

inline fun <reified T : Any> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class.java.simpleName)
