package com.raltavik.vpn

import com.raltavik.core.libbox.NetworkInterface
import com.raltavik.core.libbox.NetworkInterfaceIterator

/** Список сетей устройства как итератор ядра. */
class SimpleNetworkInterfaceIterator(list: List<NetworkInterface>) : NetworkInterfaceIterator {
    private val items = list.iterator()
    override fun hasNext(): Boolean = items.hasNext()
    override fun next(): NetworkInterface = items.next()
}
