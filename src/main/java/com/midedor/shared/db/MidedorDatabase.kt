/*
 * Declares the database entry point: callers build it from a SqlDriver through the companion and
 * reach queries via midedorDbQueries, with transactions inherited from Transacter.
 */
package com.midedor.shared.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.midedor.shared.db.shared.schema
import com.midedor.shared.db.shared.newInstance

public interface MidedorDatabase : Transacter {
  public val midedorDbQueries: MidedorDbQueries

  public companion object {
    /**
     * Looked up on every read through the imported schema extension, not stored in a field.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = MidedorDatabase::class.schema

    /**
     * Lets callers write MidedorDatabase(driver) instead of naming the implementing class.
     */
    public operator fun invoke(driver: SqlDriver): MidedorDatabase =
        MidedorDatabase::class.newInstance(driver)
  }
}
