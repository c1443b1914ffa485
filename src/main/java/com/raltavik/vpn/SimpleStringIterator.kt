package com.raltavik.vpn

import com.raltavik.core.libbox.StringIterator

/** Список строк как итератор ядра. */
class SimpleStringIterator(list: List<String>) : StringIterator {
    private val items = list.iterator()
    override fun hasNext(): Boolean = items.hasNext()
    override fun next(): String = items.next()
}
