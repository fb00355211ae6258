package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Asks for the ids of the current posts; `since` is the time of the last sync (STREAM_LAST_SYNC_TIME).
@Serializable
@SerialName("get_post_ids")
data class GetAllPostIdsRequest(
    val since: Long
) : WebSocketRequest()
