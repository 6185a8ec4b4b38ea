package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.rhizome.EntityRenderer
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity

class KitchenSinkRhizomeRenderer : EntityRenderer<KitchenSinkRhizomeContentEntity> {
  @Composable
  override fun render(entity: KitchenSinkRhizomeContentEntity, modifier: Modifier) {
    KitchenSinkRhizome()
  }
}
