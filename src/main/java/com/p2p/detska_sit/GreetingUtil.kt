package com.p2p.detska_sit

/**
 * For "Android 34" this returns "Hello, Android 34!".
 */
fun sayHello(to: String) = "Hello, $to!"
