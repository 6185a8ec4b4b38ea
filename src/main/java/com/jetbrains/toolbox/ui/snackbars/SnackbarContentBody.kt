/*
 * Renders a snackbar's body as a composable function object: the snackbar message is split with
 * Strings.split, and the split's string1 decides between two layouts. When string1 is null or
 * empty, the split goes to snackbarBodyContent; otherwise it is shown in a VerticalZebra with
 * 0.75.unit as its first argument.
 */
package com.jetbrains.toolbox.ui.snackbars

import androidx.compose.material.SnackbarData
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import com.jetbrains.toolbox.Strings
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

internal class SnackbarContentBody(private val snackbarData: SnackbarData) : (Composer, Int) -> Unit {
  override fun invoke(composer: Composer, changed: Int) {
    sourceInformation(composer, "C:DismissableSnackbar.kt#mry8l0")
    // When shouldExecute returns false, nothing is drawn and skipToGroupEnd below keeps the
    // composer's groups balanced.
    if (composer.shouldExecute(changed and 0x3 != 2, changed and 0x1)) {
      if (isTraceInProgress()) {
        traceEventStart(1007552611, changed, -1,
          "com.jetbrains.toolbox.ui.snackbars.snackbarContent.<anonymous>.<anonymous> (DismissableSnackbar.kt:50)")
      }
      val split = Strings.split(snackbarData.message)
      val next: CharSequence? = split.string1
      // Both null and "" count as absent here, so either value picks the single-body branch.
      if (next.isNullOrEmpty()) {
        // Each branch uses its own replace-group key, so switching branches replaces the old slots
        // instead of reusing them.
        composer.startReplaceGroup(-1526495141)
        sourceInformation(composer, "54@2379L42,54@2359L62")
        snackbarBodyContent(rememberComposableLambda(1126448997, true, SnackbarBodyLambda(split), composer, 54), composer, 6)
        composer.endReplaceGroup()
      } else {
        composer.startReplaceGroup(-1526386393)
        sourceInformation(composer, "59@2487L156,59@2462L181")
        VerticalZebra(0.75.unit, null, null, rememberComposableLambda(-1529514343, true, SnackbarZebraLambda(split), composer, 54), composer, 3072, 6)
        composer.endReplaceGroup()
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
