// Stand-in for the host IDE's project: the host example makes one.
package com.intellij.openapi.project

open class Project(val name: String)
