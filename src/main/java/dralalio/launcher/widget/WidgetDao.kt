package dralalio.launcher.widget

/** Room DAO of the Widget table; [WidgetDaoImpl] implements it. */
interface WidgetDao {

    fun getIdsForPackage(packageName: String, user: Long): IntArray

    fun getAll(): List<WidgetInfo>

    /** The ids of the widgets of [packageName] of the user [user]. */
    fun findWidgetIds(packageName: String, user: Long): List<Int> = getIdsForPackage(packageName, user).toList()

    suspend fun updateSize(id: Int, width: Int, height: Int)

    suspend fun updateAlignment(id: Int, alignment: Int)

    fun insert(shortcuts: WidgetInfo)

    fun updateFlags(id: Int, flags: Int)

    /**
     * insert returns nothing, so a new row's id is looked up by its time stamp.
     */
    fun getIdByTimeStamp(timeStamp: Long): Int?

    fun deleteById(id: Int)

    fun deleteAll()

    fun update(user: WidgetInfo)
}
