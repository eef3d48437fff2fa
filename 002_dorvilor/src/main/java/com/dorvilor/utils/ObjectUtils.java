/*
 * Null-tolerant equality: two nulls match, a null lhs never matches a non-null rhs, and otherwise
 * lhs.equals(rhs) decides.
 */
package com.dorvilor.utils;

public final class ObjectUtils {
	
	public static boolean areEqual(Object lhs, Object rhs) {
		return (lhs == null && rhs == null) || (lhs != null && lhs.equals(rhs));
	}

}
