/*
 * Looks up Compose renderers in Koin's root scope, either UI modules by string name or entity
 * renderers by entity class. Each lookup result is cached, and when nothing is registered a
 * placeholder is returned that shows a text message instead.
 */
package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.Entity
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import org.koin.core.Koin
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named

class EntityRendererHelper(private val koin: Koin) {

  /**
   * Misses are cached too, because the placeholder itself is stored, so a renderer registered in
   * Koin after the first lookup for that key is never picked up.
   */
  private val moduleCache = ConcurrentHashMap<String, UiRenderModule>()
  private val entityCache = ConcurrentHashMap<KClass<*>, EntityRenderer<*>>()

  /**
   * Get a [UiRenderModule] registered under given [id]
   *
   * If not found return a dummy that renders "No renderer found for [id]"
   */
  operator fun get(id: String): UiRenderModule {
    return moduleCache.getOrPut(id) {
      koin.scopeRegistry.rootScope.getOrNull<UiRenderModule>(named(id))
      ?: UiRenderModuleDummy(id)
    }
  }

  fun getOrNull(id: String): UiRenderModule? {
    val candidate = get(id)
    // Detects a miss by the placeholder's type, so an unregistered id is still cached by get.
    return if (candidate is UiRenderModuleDummy) null else candidate
  }

  /**
   * Get [EntityRenderer] for entity implementation type [clazz]
   *
   * If none registered, return [DummyRenderer] that renders "No renderer for [EntityImplClassName]"
   */
  @Suppress("UNCHECKED_CAST")
  fun <T : Entity> getRenderer(clazz: KClass<T>): EntityRenderer<T> {
    return entityCache.getOrPut(clazz) {
      koin.scopeRegistry.rootScope.getOrNull<EntityRenderer<*>>(qualifier = TypeQualifier(clazz)) ?: DummyRenderer
    } as EntityRenderer<T>
  }

  @Suppress("UNCHECKED_CAST")
  @Composable
  fun renderDynamic(entity: Entity, modifier: Modifier = Modifier) {
    // Uses the runtime implementation class, so the renderer must be registered under that exact
    // class, and one registered only for a supertype is not found.
    val renderer = getRenderer(entity::class) as EntityRenderer<Entity>
    renderer.render(entity, modifier)
  }

  private class UiRenderModuleDummy(private val id: String) : UiRenderModule {
    @Composable
    override fun render(data: Array<out Any?>) {
      Text("No renderer found for $id")
    }
  }

  private object DummyRenderer : EntityRenderer<Entity> {

    @Composable
    override fun render(entity: Entity, modifier: Modifier) {
      Text("No renderer for ${entity::class.simpleName}")
    }
  }
}
