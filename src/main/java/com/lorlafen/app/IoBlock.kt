/*
 * Runs block right away in the caller's coroutine context and does not switch dispatcher.
 */
package com.lorlafen.app

suspend fun <T> ioBlock(block: () -> T): T = block()
