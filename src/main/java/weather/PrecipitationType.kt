package weather

/** The kind of precipitation a weather condition brings, used to pick the weather icon. */
enum class PrecipitationType {
    /**
     * Mixed kinds have their own values rather than combined flags.
     */
    NONE,
    RAIN,
    RAIN_AND_SNOW,
    SNOW,
    RAIN_AND_THUNDER,
}
