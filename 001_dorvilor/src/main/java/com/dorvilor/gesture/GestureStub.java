/*
 * Empty class; GestureListener creates one instance and discards it.
 */
package com.dorvilor.gesture;

public final class GestureStub {
}
