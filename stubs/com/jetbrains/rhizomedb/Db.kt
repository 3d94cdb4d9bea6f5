// Stand-in (replacement) for the entity database: one small in-memory store of entities and their attributes.
package com.jetbrains.rhizomedb

import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.flow.MutableStateFlow

class Attribute<E : Entity, V>(val name: String) {
  override fun toString(): String = name
}

abstract class Entity {
  internal lateinit var db: Db
  internal var type: EntityType<*>? = null

  operator fun <V> get(attribute: Attribute<*, V>): V = db.get(this, attribute)
  operator fun <V> set(attribute: Attribute<*, V>, value: V) = db.set(this, attribute, value)
}

fun Entity.exists(): Boolean = db.exists(this)

open class EntityType<E : Entity>(internal val create: () -> E) {
  fun singleOrNull(): E? = Db.current().all(this).singleOrNull()
}

/** A query whose result is kept until the database changes. */
interface CachedQuery<T> {
  fun DbContext<Q>.query(): T
}

/** Marks a database context that only reads. */
interface Q

class DbContext<T>(val db: Db)

fun <E : Entity> DbContext<Q>.entities(attribute: Attribute<E, *>, value: Any?): List<E> = db.entities(attribute, value)

fun <T> cachedQuery(query: CachedQuery<T>): T = Db.current().cached(query)

class ChangeScope(private val db: Db) {
  fun <E : Entity> new(type: EntityType<E>, init: (E) -> Unit = {}): E = db.new(type, init)
}

class Db {
  private val values = LinkedHashMap<Entity, MutableMap<Attribute<*, *>, Any?>>()
  private val cache = HashMap<CachedQuery<*>, Any?>()
  val version = MutableStateFlow(0L)

  @Synchronized
  @Suppress("UNCHECKED_CAST")
  fun <V> get(entity: Entity, attribute: Attribute<*, V>): V = values[entity]?.get(attribute) as V

  @Synchronized
  fun <V> set(entity: Entity, attribute: Attribute<*, V>, value: V) {
    requireNotNull(values[entity]) { "entity $entity does not exist" }[attribute] = value
    changed()
  }

  @Synchronized
  fun exists(entity: Entity): Boolean = entity in values

  @Synchronized
  fun <E : Entity> new(type: EntityType<E>, init: (E) -> Unit): E =
    type.create().also { entity ->
      entity.db = this
      entity.type = type
      values[entity] = HashMap()
      init(entity)
      changed()
    }

  @Synchronized
  @Suppress("UNCHECKED_CAST")
  fun <E : Entity> all(type: EntityType<E>): List<E> = values.keys.filter { it.type === type } as List<E>

  @Synchronized
  @Suppress("UNCHECKED_CAST")
  fun <E : Entity> entities(attribute: Attribute<E, *>, value: Any?): List<E> =
    values.filterValues { attribute in it && it[attribute].let { v -> v == value || (v is Collection<*> && value in v) } }.keys.toList() as List<E>

  @Synchronized
  @Suppress("UNCHECKED_CAST")
  fun <T> cached(query: CachedQuery<T>): T = cache.getOrPut(query) { with(query) { DbContext<Q>(this@Db).query() } } as T

  @Synchronized
  fun <T> change(body: ChangeScope.() -> T): T = ChangeScope(this).body()

  private fun changed() {
    cache.clear()
    version.value++
  }

  companion object {
    private val global = Db()
    private val bound = ThreadLocal<Db?>()

    /** The database bound to the running coroutine, or the process's own. */
    fun current(): Db = bound.get() ?: global

    fun bind(db: Db): ThreadContextElement<Db?> = bound.asContextElement(db)
  }
}
