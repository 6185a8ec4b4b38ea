/*
 * On construction, launches a coroutine in the given scope that, inside a change block, creates a
 * kitchen-sink tab named "Rhizome" whose content comes from
 * KitchenSinkRhizomeContentEntity.getOrCreate.
 */
package com.jetbrains.toolbox.ui.common

import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CommonRhizomeWorker(scope: CoroutineScope) {

    init {
        scope.launch {
            change {
                KitchenSinkTabEntity.create(
                    name = "Rhizome",
                    content = KitchenSinkRhizomeContentEntity.getOrCreate()
                )
            }
        }
    }
}
