package dralalio.launcher.backend.model.common

import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.json.Json

// Encodes through the polymorphic serializer, so subclasses resolve via the format's serializers module.
fun encodeRequest(
    request: WebSocketRequest,
    json: Json
): String = json.encodeToString(PolymorphicSerializer(WebSocketRequest::class), request)
