package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.unit

val DefaultViewContentPaddings: PaddingValues = PaddingValues(horizontal = 2.unit, vertical = 1.unit)
val DefaultViewFooterPaddings: PaddingValues = PaddingValues(horizontal = 2.unit, vertical = 1.5.unit)

/** The gap above a view's header. */
@Composable
fun ViewTopSpacer() {
    Spacer(Modifier.height(1.unit))
}

/** A thin line between the parts of a view. */
@Composable
fun ViewSeparator(paddingValues: PaddingValues = PaddingValues(vertical = 1.unit)) {
    Divider(Modifier.padding(paddingValues))
}

/**
 * A view's header: the way back (when there is a screen to go back to), the icon and the title,
 * then [actions] at the end. The title also becomes the navigator's title for this screen.
 */
@Composable
fun ViewHeader(title: ViewTitle, actions: @Composable () -> Unit = {}) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    SideEffect { navigator.currentScreenTitle = title.navigationTitle }
    Column(Modifier.fillMaxWidth().padding(horizontal = 2.unit)) {
        if (navigator.previousScreen != null) NavigateBackLink()
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(1.unit)) {
            title.icon?.invoke(Modifier)
            Text(
                title.title.localize(i18n),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                maxLines = if (title.breakable) Int.MAX_VALUE else 1,
                overflow = TextOverflow.Ellipsis,
            )
            actions()
        }
    }
}

/**
 * A screen: header, then an optional [island] and the [content] under it.
 */
@Composable
fun View(
    title: ViewTitle,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultViewContentPaddings,
    island: (@Composable () -> Unit)? = null,
    hasUpdate: Boolean = true,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Column(modifier.fillMaxSize()) {
        ViewTopSpacer()
        ViewHeader(title)
        island?.let { Box(Modifier.weight(1f).padding(horizontal = 1.unit)) { it() } }
        // Below an island the content is the view's footer, shown only while it has something to offer.
        if (island == null || hasUpdate) {
            Column(Modifier.padding(contentPadding)) { content() }
        }
    }
}

/** The main part of a view, padded like the view's content. */
@Composable
fun ViewBody(
    padding: PaddingValues = DefaultViewContentPaddings,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.padding(padding)) { content() }
}

/** The bottom of a view, for its buttons. */
@Composable
fun ViewFooter(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier.fillMaxWidth()) { content() }
}

/**
 * A screen whose content sits on an island, with [headerActions] (or [topEndContent]) in the
 * header and an optional [footer] under the island.
 */
@Composable
fun IslandView(
    title: ViewTitle,
    headerActions: @Composable () -> Unit = {},
    topEndContent: @Composable () -> Unit = {},
    showDivider: Boolean = true,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        ViewTopSpacer()
        ViewHeader(title) {
            headerActions()
            topEndContent()
        }
        Island(Modifier.weight(1f).padding(1.unit), padding = PaddingValues()) {
            Column { content() }
        }
        footer?.let {
            if (showDivider) ViewSeparator(PaddingValues())
            Box(Modifier.padding(DefaultViewFooterPaddings)) { it() }
        }
    }
}

/** An island's body with a footer pinned under it. */
@Composable
fun IslandViewBodyLayout(body: @Composable ColumnScope.() -> Unit, footer: @Composable () -> Unit = {}) {
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f)) { body() }
        footer()
    }
}

/** An island's footer, sliding in and out with [visible]. */
@Composable
fun IslandViewFooter(visible: Boolean, content: @Composable () -> Unit) {
    AnimatedVisibility(visible) {
        Column {
            ViewSeparator(PaddingValues())
            Box(Modifier.padding(DefaultViewFooterPaddings)) { content() }
        }
    }
}
