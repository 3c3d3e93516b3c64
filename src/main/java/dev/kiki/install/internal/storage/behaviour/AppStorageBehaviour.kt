package dev.kiki.install.internal.storage.behaviour

/**
 * The base APK of an app that is not a bundle; the legacy installer gets it through
 * KikiFileProvider.
 */
class AppStorageBehaviour : StorageBehaviour() {
    override val folderName: String = "apk"

    override val fileName: String
        get() = "$BASE_APK_NAME$pathSuffix$APK_EXTENSION"

    private companion object {
        const val BASE_APK_NAME = "update"
    }
}
