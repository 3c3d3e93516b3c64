/*
 * Gson-mapped pair of an OBB file name and its sha1hash.
 */
package dev.kiki.install.internal.request

import com.google.gson.annotations.SerializedName

internal class ObbInfoDto(
    @SerializedName("name")
    val name: String,
    @SerializedName("sha1hash")
    val hash: String,
)
