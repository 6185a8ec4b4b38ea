package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setText
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState
import kotlinx.coroutines.delay
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

// Lays out the description of an installed tool: version, pending status,
// notices and what's-new links.
@Composable
private fun ToolDescriptionLayout(
  state: ToolDescriptionViewState,
  displayToolVersion: Boolean,
  opening: Boolean,
  displayConfigurationByEnterpriseStatus: Boolean,
  displayWhatsNew: Boolean,
  modifier: Modifier = Modifier,
  onCancelProgressRequest: () -> Unit,
) {
  val i18n = LocalI18n.current
  VerticalZebra(
    verticalGap = 0.75.unit,
    modifier = modifier,
  ) {
    if (displayToolVersion) {
      // Both branches show the same version; the tooltip is added only when the local copy is
      // missing, since opening downloads it first.
      if (state.localCounterpartStatus.isMissing()) {
        TooltipArea(tooltip = i18n.tr("Clicking on this tool will download it locally before opening")) {
          ToolVersion(state, opening)
        }
      }
      else {
        ToolVersion(state, opening)
      }
    }
    when (val contentMode = state.mode) {
      is ToolDescriptionViewState.ContentMode.PendingStatus -> {
        // shown only after a short delay
        val displayActiveStatus by produceState(false) {
          // The timer starts when this branch enters composition and does not restart on
          // recomposition; if the mode changes within 200 ms, the text is never shown.
          delay(200)
          value = true
        }
        if (displayActiveStatus) {
          ItemContentFlow {
            Text(text = i18n.tr(contentMode.text))
          }
        } // else display nothing
      }
      is ToolDescriptionViewState.ContentMode.ActiveStatus -> ToolActiveStatusRow(contentMode.state, onCancelProgressRequest)
      is ToolDescriptionViewState.ContentMode.DelayedActiveStatus -> {
        // shown only after a short delay
        val displayActiveStatus by produceState(false) {
          // Same 200 ms gate, so a short-lived progress row never appears; each new entry into
          // this branch starts a fresh gate.
          delay(200)
          value = true
        }
        if (displayActiveStatus) {
          ToolActiveStatusRow(contentMode.state, onCancelProgressRequest)
        }
      }
      ToolDescriptionViewState.ContentMode.NoContent -> {
        // NoContent shows nothing unless the enterprise configuration status is requested.
        if (displayConfigurationByEnterpriseStatus) {
          Text(i18n.tr("Configuring…"))
        }
      }
      is ToolDescriptionViewState.ContentMode.PendingUpdateTooltip -> Text(
        text = contentMode.text,
        modifier = Modifier.semantics { setText(AnnotatedString(contentMode.accessibilityText)) }
      )
    }
    val notice = state.notice
    notice?.let {
      ToolNotice(notice)
    }

    if (displayWhatsNew) {
      state.whatsNew?.let {
        // The trailing true and false are positional, so they bind to the parameters that follow
        // modifier in WhatsNewInToolLink's declaration.
        WhatsNewInToolLink(
          item = it,
          source = FusEnums.UISource.TOOL_TAB,
          modifier = Modifier.testTag("InstalledToolWhatsNew.WhatsNew"),
          true,
          false,
        )
      }
    }
  }
}
