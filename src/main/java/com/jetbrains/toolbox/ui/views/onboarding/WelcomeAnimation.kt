/*
 * Shows the onboarding welcome screen: an animation in a fixed square box, then a translated title
 * and subtitle. The animation JSON is read from the classpath once and held across recompositions.
 * The JSON is parsed into a Skottie animation inside a one-time effect, which runs after the first
 * composition. The parsed result goes into a state holder, and the box stays empty until that
 * state is set.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.SkottieAnimation
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.skia.skottie.Animation

@Composable
fun WelcomeAnimation() {
    val density = LocalDensity.current
    val i18n = LocalI18n.current
    // Read only once for this composition; this is null when the resource is not on the context
    // class loader's path.
    val animationRawContent: String? = remember {
        Thread.currentThread().contextClassLoader.getResourceAsStream("onboarding/welcome-animation.json")?.use {
            String(it.readAllBytes())
        }
    }
    val animationSize = 208.dp

    // Starts as null, so the first frame shows an empty box of the full size.
    val animationState: MutableState<Animation?> = remember { mutableStateOf(null) }

    Column {
        Box(
            modifier = Modifier.size(animationSize),
            contentAlignment = Alignment.TopStart
        ) {
            animationState.value?.let {
                // Fit the larger side of the animation into the box, in pixels
                val animationScale = animationSize.value / maxOf(it.height, it.width) * density.density
                SkottieAnimation(
                    animation = it,
                    loop = false,
                    scale = animationScale,
                    modifier = Modifier
                        .matchParentSize()
                        .offset(x = (-5).unit, y = 0.dp),
                )
            }
        }
        Text(
            text = i18n.tr("Welcome to Toolbox App"),
            style = MaterialTheme.typography.h1,
        )
        Spacer(Modifier.height(2.5.unit))
        // The fixed width makes the subtitle wrap onto several lines.
        SecondaryText(i18n.tr("Easily access and update your JetBrains tools every day"), Modifier.width(25.unit))
    }

    // The Unit key runs this once. Setting the state causes a recomposition, which draws the
    // animation. If the content is missing, the state stays null.
    LaunchedEffect(Unit) {
        animationState.value = animationRawContent?.let { animationRawContent ->
            Animation.Companion.makeFromString(animationRawContent)
        }
    }
}
