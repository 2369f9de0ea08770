// Stand-in for the host IDE's chart point.
package com.intellij.ui.charts

class Coordinates<X, Y>(val x: X, val y: Y) {
  companion object {
    @JvmStatic fun <X, Y> of(x: X, y: Y) = Coordinates(x, y)
  }
}
