/*
 * Iterates over USBSharedDevice values through a separate hasNext and next pair, without extending
 * java.util.Iterator.
 */
package com.raltavik.core.libbox;

public interface USBSharedDeviceIterator {

    boolean hasNext();

    USBSharedDevice next();

}
