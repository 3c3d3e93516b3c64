package dev.kiki.install.internal.installer.model

enum class InstallType(val actionLogName: String) {

    LEGACY("legacy"),
    SESSION_API("session_api");

    companion object {
        /**
         * Returns the install type at the given ordinal, or [LEGACY] if there is none
         */
        fun getTypeOrDefault(value: Int) =
            try {
                // Lookup is by ordinal, so reordering the constants remaps stored values; negative
                // or out-of-range values give LEGACY.
                InstallType.values()[value]
            } catch (t: Throwable) {
                LEGACY
            }
    }
}
