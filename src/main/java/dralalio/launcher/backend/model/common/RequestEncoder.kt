package dralalio.launcher.backend.model.common

import app.launcher.CMNn2mpuPbi3iI
import kotlinx.serialization.PolymorphicSerializer

// Encodes through the polymorphic serializer, so subclasses resolve via the format's serializers module.
fun encodeRequest(
    request: WebSocketRequest,
    json: CMNn2mpuPbi3iI
): String = json.lMZsoL1Od45zQy0moGtxwW(PolymorphicSerializer(WebSocketRequest::class), request)
