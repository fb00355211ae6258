package dralalio.launcher.icon

class IconGroup(name: String, val icons: MutableList<IconInfo> = mutableListOf()) {
    // Title of the group, from the pack's drawable.xml.
    val label: String = name

    /**
     * Appends in order; search keeps this order among equal match positions.
     */
    fun addIcon(icon: IconInfo) {
        icons.add(icon)
    }
}
