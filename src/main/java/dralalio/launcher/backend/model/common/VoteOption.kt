/*
 * Serializable vote option: a numeric id plus optional, possibly null, free-form JSON data.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.Serializable

@Serializable
data class VoteOption(
    val id: Int,
    val data: JsonElement?,
)
