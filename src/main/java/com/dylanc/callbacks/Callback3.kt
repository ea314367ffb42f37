/*
 * Declares a memberless interface whose three type parameters are all contravariant, accepting
 * only inputs.
 */
package com.dylanc.callbacks

interface Callback3<in P1, in P2, in P3>
