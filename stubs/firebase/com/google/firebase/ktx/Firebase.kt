// Stand-in for Firebase (not on Maven Central, and its service can't be reached here): the entry
// point that Analytics.kt asks for its analytics instance.
package com.google.firebase.ktx

object Firebase
