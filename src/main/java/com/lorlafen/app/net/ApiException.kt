/*
 * Plain Exception subclass that only hands its message to the superclass.
 */
package com.lorlafen.app.net

class ApiException(msg: String) : Exception(msg)
