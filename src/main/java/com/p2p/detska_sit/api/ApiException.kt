/*
 * Exception that carries an integer status alongside its message.
 */
package com.p2p.detska_sit.api

class ApiException(message: String, val status: Int) : Exception(message)
