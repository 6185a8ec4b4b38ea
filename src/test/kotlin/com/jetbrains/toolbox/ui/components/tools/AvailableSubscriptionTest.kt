/*
 * Renders AvailableSubscription offscreen and hovers it. It then checks that the background
 * picture fades in by counting purple pixels in a late frame. The composition locals it reads are
 * given proxies and an image resolver for the light theme.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.impl.ImageResolver
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageResolver
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemAnimation
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertTrue

/** A subscription item on the main screen, drawn with background effects on (the default). */
class AvailableSubscriptionTest {
  /**
   * equals compares identity and hashCode is 0, so the proxy stays consistent as a value; every
   * other method returns null.
   */
  private inline fun <reified T> fake(): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { p, m, a -> if (m.name == "equals") p === a?.get(0) else if (m.name == "hashCode") 0 else null } as T

  @Test
  fun `hovering a subscription fades in its background picture`() {
    // The background animation's opacity runs from 0 to 1.
    val subscription = SubscriptionViewState(
      SubscriptionId.registry.APP, "All Products Pack", null, trl("All tools"),
      SubscriptionItemBackground(jvmResourceReader().image("subscriptions/backgrounds/APP.svg"), 1.5f,
        object : SubscriptionItemAnimation { override val opacity = SubscriptionItemAnimation.AnimationRange(0f, 1f) }),
      emptyList(),
    )
    val scene = ImageComposeScene(400, 300, Density(1f)) {
      CompositionLocalProvider(LocalNavigator provides fake<Navigator>(), LocalStatisticsManager provides fake<StatisticsManager>(),
        LocalImageResolver provides ImageResolver(ThemeData(false))) {
        AvailableSubscription(subscription)
      }
    }
    // ImageComposeScene takes frame times in nanoseconds.
    scene.render(0)
    // The pointer moves to (200, 30), inside the item, which starts the hover.
    scene.sendPointerEvent(PointerEventType.Move, Offset(200f, 30f))
    // Frames at 1 ms, 100 ms, 3 s and 6 s are rendered, each in milliseconds times 1,000,000 to
    // give nanoseconds.
    listOf(1L, 100L, 3000L, 6000L).forEach { scene.render(it * 1_000_000) }
    // The picture is a purple circle; nothing else in the item is purple (it has no icon).
    val pixels = scene.render(6001L * 1_000_000).toComposeImageBitmap().let { bitmap ->
      IntArray(bitmap.width * bitmap.height).also { bitmap.readPixels(it) }
    }
    // The pixels were copied into the array before close, so they stay readable.
    scene.close()
    // Pixels are ARGB ints. A pixel counts as purple when red and blue each exceed green by more
    // than 15, and over 100 such pixels are needed.
    assertTrue(pixels.count { (it shr 16 and 0xFF) - (it shr 8 and 0xFF) > 15 && (it and 0xFF) - (it shr 8 and 0xFF) > 15 } > 100, "no background picture drawn on hover")
  }
}
