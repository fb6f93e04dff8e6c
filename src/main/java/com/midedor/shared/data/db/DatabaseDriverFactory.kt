/*
 * Opens the SQLite file midedor.db through SQLDelight's Android driver, which uses
 * MidedorDatabase.Schema to create the tables on first open.
 */
package com.midedor.shared.data.db

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.midedor.shared.db.MidedorDatabase

class DatabaseDriverFactory(private val context: Context) {
    fun create(): SqlDriver = AndroidSqliteDriver(MidedorDatabase.Schema, context, "midedor.db")
}
