package dev.kiki.common.internal.update

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import dev.kiki.common.internal.helper.isApiLevelAndUp
import java.security.MessageDigest

/**
 * Short fingerprints of the host app's signing certificates, which the server compares with the
 * release's.
 */
internal object CodingUtils {

    /**
     * The last eight hex characters (lower case) of each signing certificate's SHA-1, or null
     * when the platform reports no certificate.
     */
    fun getCertificateSHA1LastEightChars(context: Context): Array<String>? {
        val signatures = getSigningCertificates(context)
        if (signatures.isNullOrEmpty()) return null
        val digest = MessageDigest.getInstance("SHA-1")
        return signatures.map { signature ->
            digest.digest(signature.toByteArray()).toHex().takeLast(8)
        }.toTypedArray()
    }

    @Suppress("DEPRECATION")
    private fun getSigningCertificates(context: Context): Array<Signature>? = try {
        val packageManager = context.packageManager
        if (isApiLevelAndUp(Build.VERSION_CODES.P)) {
            val signingInfo = packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            ).signingInfo
            when {
                signingInfo == null -> null
                signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
                else -> signingInfo.signingCertificateHistory
            }
        } else {
            packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
    } catch (exception: PackageManager.NameNotFoundException) {
        null
    }

    private fun ByteArray.toHex(): String = joinToString("") { byte -> "%02x".format(byte) }
}
