/*
 * Holds two values of any types, with data-class equality, copy and destructuring.
 */
package co.evmevan.eggoid

data class Nil<A, B>(val a: A, val b: B)
