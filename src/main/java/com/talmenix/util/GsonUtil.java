/*
 * Declares an empty public class with no fields or methods.
 */
package com.talmenix.util;

public class GsonUtil {
}
