package com.raltavik.vpn

import java.io.File

/** Ставит скачанный APK. */
internal fun installUpdate(activity: MainActivity, apk: File) = Updater.install(activity, apk)
