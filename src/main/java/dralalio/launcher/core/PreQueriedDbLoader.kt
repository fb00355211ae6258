/*
 * Builds the launcher database from the given context and returns it wrapped in a PreQueriedDb;
 * the coroutine scope passed in is accepted but not used.
 */
package dralalio.launcher.core

import android.content.Context
import dralalio.launcher.savesystem.LauncherDatabaseFactory
import kotlinx.coroutines.CoroutineScope

/** Loads the database and wraps it in a [PreQueriedDb]. */
internal class PreQueriedDbLoader(private val context: Context) : suspend (CoroutineScope) -> PreQueriedDb {

    override suspend operator fun invoke(scope: CoroutineScope): PreQueriedDb {
        val database = LauncherDatabaseFactory.buildDatabase(context)
        return PreQueriedDb(
            database = database
        )
    }

}
