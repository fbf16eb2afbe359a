/*
 * Declares a public class with no fields, methods or constructors of its own.
 */
package com.galvanix.servotrainer.util;

public class ViewHolder {
}
