/*
 * Declares an abstract type that no code outside its body can construct or subclass.
 */
package io.velleren.proxy

abstract class Auth private constructor()
