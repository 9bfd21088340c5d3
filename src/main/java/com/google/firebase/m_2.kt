/*
 * Gives c_2 values a shortcut to the default FirebaseApp instance.
 */
package com.google.firebase

val c_2.a: FirebaseApp
    get() = FirebaseApp.getInstance()
