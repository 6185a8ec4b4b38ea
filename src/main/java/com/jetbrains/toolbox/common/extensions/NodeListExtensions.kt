package com.jetbrains.toolbox.common.extensions

import org.w3c.dom.Node
import org.w3c.dom.NodeList

object NodeListExtensions {
    /**
     * Each iterator() call starts a fresh pass from index 0.
     */
    fun NodeList.toIterable(): Iterable<Node> {
        return NodeListIterable(this)
    }

    private class NodeListIterable(private val nodeList: NodeList) : Iterable<Node> {
        override fun iterator(): Iterator<Node> {
            return NodeListIterator(this.nodeList)
        }

        /**
         * Allows us to treat a NodeList like a Kotlin iterable, to avoid having
         * to do something like "(0 until nodeList.length).map(nodeList::item)".
         */
        private class NodeListIterator(private val nodeList: NodeList) : Iterator<Node> {
            private var currIndex: Int = 0
            /**
             * Length is read on every call rather than cached, so changes to the list during
             * iteration are seen.
             */
            override fun hasNext() = currIndex < nodeList.length
            override fun next(): Node = nodeList.item(currIndex++)
        }
    }
}
