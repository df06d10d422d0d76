/*
 * Both functions use the one isExpanded value, so setExpanded changes what isExpanded() returns
 * next.
 */
package com.ralnotor.troposphere.troponotes

/** Function forms of the isExpanded flag, for the callers that use them. */
fun isExpanded(): Boolean = isExpanded

fun setExpanded(expanded: Boolean) {
    isExpanded = expanded
}
