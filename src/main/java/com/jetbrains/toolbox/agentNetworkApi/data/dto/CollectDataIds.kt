/*
 * Gathers data ids from ids, id holders and nested iterables into one set, throwing on any other
 * type.
 */
package com.jetbrains.toolbox.agentNetworkApi.data.dto

// Walks the item recursively through nested iterables; nulls are skipped.
private fun collectFrom(set: MutableSet<DataIdDto>, item: Any?) {
    when(item) {
        null -> {}
        is ContainsDataId -> set.addAll(item.allDataIds)
        is DataIdDto -> set.add(item)
        is Iterable<*> -> item.forEach({ (collectFrom(set, it)) })
        else -> error("Unsupported type: ${item::class.simpleName}")
    }
}

/**
 * Example: (a, null, listOf(b, a)) gives {a, b}, since duplicates collapse.
 */
fun collectDataIdsFrom(vararg items: Any?): Set<DataIdDto> {
    return buildSet {
        items.forEach({ (collectFrom(this, it)) })
    }
}
