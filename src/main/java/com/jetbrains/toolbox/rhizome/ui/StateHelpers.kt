/*
 * Gives composables callbacks that apply a change block to the database through the transactor
 * taken from the coroutine context that LocalRhizomeContext provides, failing with an error when
 * none is provided. Each callback is remembered per context and block, so a block lambda recreated
 * on every recomposition yields a new callback each time. The generic form passes its argument
 * into the block.
 */
@file:JvmName("StateHelpersKt")

package com.jetbrains.toolbox.rhizome.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.getTransactor
import kotlin.coroutines.CoroutineContext

val LocalRhizomeContext: ProvidableCompositionLocal<CoroutineContext> =
  compositionLocalOf { error("No Rhizome Context provided") }

@Composable
fun changeDatabase(block: ChangeScope.() -> Unit): () -> Unit {
  val context = LocalRhizomeContext.current
  return remember(context, block) {
    {
      getTransactor(context).changeAsync {
        block()
      }
    }
  }
}

@Composable
fun <T> changeDatabase(block: ChangeScope.(T) -> Unit): (T) -> Unit {
  val context = LocalRhizomeContext.current
  return remember(context, block) {
    { parameter ->
      getTransactor(context).changeAsync {
        block(parameter)
      }
    }
  }
}
