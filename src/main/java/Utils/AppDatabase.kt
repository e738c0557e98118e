/*
 * The Room database: it holds only the user_info table and gives access to it through userDao.
 */
package Utils

import Models.UserInfoModel
import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [UserInfoModel::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserInfoInterface
}
