/*
 * Reads and writes the stored user: getUser returns the first row or null, and insert replaces any
 * row with the same id.
 */
package Utils

import Models.UserInfoModel
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserInfoInterface {
    @Query("SELECT * FROM user_info LIMIT 1")
    fun getUser(): UserInfoModel?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(user: UserInfoModel)
}
