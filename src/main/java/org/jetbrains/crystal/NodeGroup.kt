/*
 * Holds a mutable list of jsoup nodes together with a block-level flag.
 */
package org.jetbrains.crystal

import org.jsoup.nodes.Node

class NodeGroup(val isBlock: Boolean, val nodes: MutableList<Node>) {
}
