package dev.kiki.install.internal.download.model

/** @param actionLogValue Is the string representation of the diff patch result used in action logs. */
internal enum class DiffPatchResult(val actionLogValue: String) {
    IGNORED("diff_ignored"),
    BASE_APK_NOT_FOUND_FAILURE("diff_failure_base_apk_not_found"),
    RESULT_HASH_INVALID_FAILURE("diff_failure_invalid_result_hash"),
    PATCH_OPERATION_FAILURE("diff_failure_patch_operation_failed"),
    PATCH_OPERATION_CANCELLED("diff_patch_operation_cancelled"),
    SUCCESS("success"),
    ;

    /**
     * IGNORED also counts as successful; the failure values and PATCH_OPERATION_CANCELLED do not.
     */
    val isSuccessful: Boolean get() = (this == SUCCESS) || (this == IGNORED)
}
