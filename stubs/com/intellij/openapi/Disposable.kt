// Stand-in for the host IDE's platform: something that frees what it holds when disposed.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
