/*
 * Declares a final class that has no members and so no behavior.
 */
package com.dorvilor.gesture;

public final class GestureCatalog {
}
