/*
 * A one-method contract: dialXPC returns an int result or throws any checked Exception to the
 * caller.
 */
package com.raltavik.core.libbox;

public interface XPCDialer {

    int dialXPC() throws Exception;

}
