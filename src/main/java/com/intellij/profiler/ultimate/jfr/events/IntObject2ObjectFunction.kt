/*
 * Declares a two-argument function type whose first argument is always an Int, taking a T and
 * returning an R.
 */
package com.intellij.profiler.ultimate.jfr.events

import java.util.function.BiFunction

interface IntObject2ObjectFunction<T, R> : BiFunction<Int, T, R>
