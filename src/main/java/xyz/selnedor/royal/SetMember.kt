/*
 * Keeps the member record in a local SQLite table with two text columns. register inserts a row,
 * deleter deletes rows, and selector reads the first row, returning empty strings when the table
 * has none. Each method opens the database and closes it before returning.
 */
package xyz.selnedor.royal

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SetMember (context: Context) : SQLiteOpenHelper (context, database, null, version) {

    companion object {

        private const val version = 1

        private const val database = "royal_chat.db"

        private const val table = "member_data"

    }


    override fun onCreate (db: SQLiteDatabase) {

        db.execSQL("CREATE TABLE $table (member_ship TEXT, member_view TEXT)")

    }


    override fun onUpgrade (db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        // A version bump drops the table along with its stored record, then recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS $table")

        onCreate(db)

    }


    fun register (member: SetData) {

        val values = ContentValues()

        values.put("member_ship", member.memberShip)
        values.put("member_view", member.memberView)

        val db = writableDatabase

        db.insert(table, null, values)

        db.close()

    }


    fun deleter () {

        val db = writableDatabase

        db.delete(table, "", null)

        db.close()

    }


    fun selector (): SetData {

        var member = SetData("", "")

        val db = writableDatabase

        val cursor = db.rawQuery("SELECT * FROM $table", null)

        if (cursor.moveToFirst()) {

            cursor.moveToFirst()

            // SELECT * returns columns in declared order, so index 0 is member_ship and index 1 is
            // member_view.
            val memberShip = cursor.getString(0)
            val memberView = cursor.getString(1)

            member = SetData(memberShip, memberView)

        }

        cursor.close()

        db.close()

        return member

    }

}
