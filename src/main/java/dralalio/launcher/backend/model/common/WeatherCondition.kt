/*
 * Serializable weather condition holding an id, description and icon, compared, hashed and printed
 * field by field, like a data class.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
class WeatherCondition (
    val id: Int,
    val description: String,
    val icon: String
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WeatherCondition) return false

        if (id != other.id) return false
        if (description != other.description) return false
        return icon == other.icon
    }

    override fun hashCode(): Int {
        // Folds id, description and icon in that order with the multiplier 31, so the hash agrees
        // with equals, which compares the same three fields.
        var result = id
        result = 31 * result + description.hashCode()
        result = 31 * result + icon.hashCode()
        return result
    }

    override fun toString(): String {
        return "WeatherCondition(id=$id, description=$description, icon=$icon)"
    }

}
