package com.ralrovio.environment

enum class OS { WINDOWS, MAC, LINUX, OTHER }

object Environment {

    /** The system this JVM runs on, from its os.name. */
    val os: OS = System.getProperty("os.name").lowercase().let { name ->
        when {
            // The name is lowercased first, so "Windows 11" and "Mac OS X" match these prefixes.
            name.startsWith("windows") -> OS.WINDOWS
            name.startsWith("mac") -> OS.MAC
            name.startsWith("linux") -> OS.LINUX
            else -> OS.OTHER
        }
    }
}
