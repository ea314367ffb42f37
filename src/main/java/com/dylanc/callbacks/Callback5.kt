/*
 * Declares a memberless interface whose five type parameters are all contravariant, accepting only
 * inputs.
 */
package com.dylanc.callbacks

interface Callback5<in P1, in P2, in P3, in P4, in P5>
