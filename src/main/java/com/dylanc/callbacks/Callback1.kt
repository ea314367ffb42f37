/*
 * Declares a single-method interface, so Kotlin lambdas convert to it; `in` makes it
 * contravariant.
 */
package com.dylanc.callbacks

fun interface Callback1<in P1> {
  fun invoke(p1: P1)
}
