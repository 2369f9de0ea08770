// Stand-in for the host IDE's platform utilities: Disposer, Key with user data, NlsSafe and SystemInfo.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

object Disposer {
  /**
   * Only calls dispose here; the platform first disposes children registered under it.
   */
  @JvmStatic fun dispose(disposable: Disposable) = disposable.dispose()
}

class Key<T>(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic fun <T> create(name: String) = Key<T>(name)
  }
}

open class UserDataHolderBase {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?
}

@Retention(AnnotationRetention.SOURCE)
annotation class NlsSafe

object SystemInfo {
  @JvmField val isWindows = System.getProperty("os.name").startsWith("Windows")
}
