/*
 * Turns an enterprise entry of the form #TBE#-XmxNotLessThan<size> into a plain Xmx option, added
 * only when it would raise the heap limit. process finds that entry and parses its size. It also
 * looks for a plain Xmx among the same enterprise options and for the Xmx in the current VM
 * options. It compares them, and applyXmxOptionDependingOnOtherXmxOptionsToApply decides whether
 * to append the derived Xmx and drop a smaller plain one. The result is the enterprise list,
 * either unchanged or adjusted.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import com.jetbrains.toolbox.enterprise.settings.VmOptionValue
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOption.Xmx

class XmxNotLessThanVmOptionHandlingStrategy : CustomVmOptionHandlingStrategy {

    /**
     * The text after this prefix is the minimum heap size, so #TBE#-XmxNotLessThan2048m leaves
     * 2048m for toXmx.
     */
    private val xmxNotLessThanPrefix = "#TBE#-XmxNotLessThan"

    override fun process(
        enterpriseVmOptions: List<EnterpriseVmOption>,
        existingVmOptions: List<VmOption>,
        existingEnterpriseVmOptions: List<EnterpriseVmOption>
    ): List<EnterpriseVmOption> {
        // Only the first prefixed entry is used, and without one the input list comes back
        // unchanged.
        val xmxNotLessThanToAdd =
            enterpriseVmOptions.firstOrNull { it.option.value.startsWith(xmxNotLessThanPrefix) } ?: return enterpriseVmOptions
        val parsedEnterpriseVmOptionsToAdd = enterpriseVmOptions.map { it to VmOption.createVmOption(it.option.value) }

        val parsedXmxOptionToAdd = xmxNotLessThanToAdd.toXmx()
        // Finds a plain Xmx among the same enterprise options so the two can be reconciled, or
        // null when there is none.
        val otherParsedXmxOptionToAdd = parsedEnterpriseVmOptionsToAdd.map { it.second }
            .filter { it.isSameAs(parsedXmxOptionToAdd) }
            .filterIsInstance<Xmx>()
            .firstOrNull()
        // Maps the parsed Xmx back to its enterprise entry, which is needed to remove it or to
        // read its provision mode.
        val otherXmxOptionToAdd = parsedEnterpriseVmOptionsToAdd.firstOrNull { it.second == otherParsedXmxOptionToAdd }?.first
        // The prefixed entry applied on a previous run, used to skip re-adding an unforced minimum
        // that has not changed.
        val existingEnterpriseXmxNotLessThan = existingEnterpriseVmOptions.firstOrNull { it.option.value.startsWith(xmxNotLessThanPrefix) }

        // With no Xmx in the current VM options there is nothing to compare against, so the entry
        // is applied unless it is unforced and equal to the one applied before.
        val existingXmxVmOption = existingVmOptions.firstOrNull { it is Xmx }?.let { it as Xmx } ?:
            return if (xmxNotLessThanToAdd.provisionMode.isForced || existingEnterpriseXmxNotLessThan == null || xmxNotLessThanToAdd != existingEnterpriseXmxNotLessThan)
                applyXmxOptionDependingOnOtherXmxOptionsToApply(
                    xmxNotLessThanToAdd,
                    parsedXmxOptionToAdd,
                    otherParsedXmxOptionToAdd,
                    otherXmxOptionToAdd,
                    enterpriseVmOptions
                )
            else
                enterpriseVmOptions
        // Applies only when the minimum compares greater than the current Xmx and the entry is
        // either forced or differs from the previously applied one.
        return if (parsedXmxOptionToAdd > existingXmxVmOption &&
            (xmxNotLessThanToAdd.provisionMode.isForced || xmxNotLessThanToAdd != existingEnterpriseXmxNotLessThan)) {
            applyXmxOptionDependingOnOtherXmxOptionsToApply(
                xmxNotLessThanToAdd,
                parsedXmxOptionToAdd,
                otherParsedXmxOptionToAdd,
                otherXmxOptionToAdd,
                enterpriseVmOptions
            )
        } else {
            enterpriseVmOptions
        }
    }

    /**
     * Adds the derived Xmx in ADD_ONCE mode and keeps the prefixed entry itself in the list.
     */
    private fun applyXmxOptionDependingOnOtherXmxOptionsToApply(
        xmxNotLessThanToAdd: EnterpriseVmOption,
        parsedXmxOptionToAdd: Xmx,
        otherParsedXmxOptionToAdd: Xmx?,
        otherXmxOptionToAdd: EnterpriseVmOption?,
        enterpriseVmOptionsToAdd: List<EnterpriseVmOption>
    ): List<EnterpriseVmOption> =
        if (otherParsedXmxOptionToAdd == null)
            /**
             * With no competing plain Xmx, the derived one is simply appended.
             */
            enterpriseVmOptionsToAdd +
                xmxNotLessThanToAdd.copy(option = VmOptionValue(parsedXmxOptionToAdd.toString()), provisionMode = ProvisionMode.ADD_ONCE)
        else {
            if (otherParsedXmxOptionToAdd < parsedXmxOptionToAdd) {
                // A forced plain Xmx is kept over an unforced minimum even when it is smaller. The
                // !! holds because otherParsedXmxOptionToAdd was taken from the same parsed pairs.
                if (otherXmxOptionToAdd!!.provisionMode.isForced && !xmxNotLessThanToAdd.provisionMode.isForced) {
                    enterpriseVmOptionsToAdd
                } else {
                    (enterpriseVmOptionsToAdd - otherXmxOptionToAdd) +
                        xmxNotLessThanToAdd.copy(option = VmOptionValue(parsedXmxOptionToAdd.toString()), provisionMode = ProvisionMode.ADD_ONCE)
                }
            } else {
                // A plain Xmx at or above the minimum already satisfies it, so nothing changes.
                enterpriseVmOptionsToAdd
            }
        }

    private fun EnterpriseVmOption.toXmx(): Xmx {
        // substringAfter would return the whole value if the prefix were absent, but this is only
        // called on entries that start with it.
        val xmxSize = option.value.substringAfter(xmxNotLessThanPrefix)
        return VmOption.createXmxOption(xmxSize)
    }
}
