package com.raltavik.vpn

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

/** Самообновление: новая версия с сервера, скачивание APK и установка через PackageInstaller. */
object Updater {

    class Release(val name: String, val size: Long, val notes: String, val versionCode: Long, val url: String)

    private const val APK_NAME = "update.apk"
    private const val ID_UPDATED = 2300

    private fun installedCode(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    /** Новейший выпуск с сервера, если он новее установленной версии; иначе null. */
    suspend fun check(context: Context, manual: Boolean): Release? {
        val r = AppApi.release()
        val code = r.optLong("version_code")
        if (code <= installedCode(context)) return null
        return Release(r.optString("name"), r.optLong("size"), r.optString("notes"), code, r.getString("url"))
    }

    /** Тихая проверка открывает диалог один раз на каждый выпуск. */
    fun shouldOffer(context: Context, release: Release): Boolean {
        val prefs = context.getSharedPreferences("raltavik_prefs", Context.MODE_PRIVATE)
        if (prefs.getLong("update_offered", 0) == release.versionCode) return false
        prefs.edit().putLong("update_offered", release.versionCode).apply()
        return true
    }

    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    fun installPermissionIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    suspend fun download(context: Context, release: Release, progress: (Long, Long) -> Unit): File =
        AppApi.download(release.url, File(context.filesDir, APK_NAME), progress)

    /** Передаёт APK установщику; его статус придёт в [UpdateReceiver.ACTION_STATUS]. */
    fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite(APK_NAME, 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val status = Intent(context, UpdateReceiver::class.java).setAction(UpdateReceiver.ACTION_STATUS)
            val pending = PendingIntent.getBroadcast(
                context, id, status,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            session.commit(pending.intentSender)
        }
    }

    /** После установки новой версии: убираем скачанный APK и сообщаем пользователю. */
    fun notifyUpdated(context: Context) {
        File(context.filesDir, APK_NAME).delete()
        val name = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        Notifier.post(
            context, ID_UPDATED, "✅ RaltaVik обновлён", "Установлена версия $name.",
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
