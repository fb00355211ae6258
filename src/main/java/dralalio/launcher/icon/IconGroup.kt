package dralalio.launcher.icon

class IconGroup(name: String, val icons: MutableList<IconInfo> = mutableListOf()) {
    fun addIcon(icon: IconInfo) {
        icons.add(icon)
    }
}
