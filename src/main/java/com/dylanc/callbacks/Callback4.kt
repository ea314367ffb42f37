/*
 * Declares a memberless interface whose four type parameters are all contravariant, accepting only
 * inputs.
 */
package com.dylanc.callbacks

interface Callback4<in P1, in P2, in P3, in P4>
