/*
 * Builds the local SQLite store with SQLDelight. Schema creates four tables at version 1, and the
 * implementation class shares one SqlDriver between its transaction support and the generated
 * query object. The two KClass extensions let code that holds only the MidedorDatabase type get
 * the schema and a new instance. Schema.create must run on a database without these tables,
 * because plain CREATE TABLE fails if a table already exists.
 */
package com.midedor.shared.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.db.MidedorDbQueries
import kotlin.reflect.KClass

/**
 * Returns the single Schema object, so every caller sees the same version and the same create
 * logic.
 */
internal val KClass<MidedorDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MidedorDatabaseImpl.Schema

internal fun KClass<MidedorDatabase>.newInstance(driver: SqlDriver): MidedorDatabase =
    MidedorDatabaseImpl(driver)

/**
 * Transactions from TransacterImpl and the queries below run on the same driver passed in here.
 */
internal class MidedorDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), MidedorDatabase {
  public override val midedorDbQueries: MidedorDbQueries = MidedorDbQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Version 1 is the only schema version, and migrate below executes nothing for any pair of
    // versions.
    public override val version: Long
      get() = 1

    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // A null identifier leaves the statement uncached, and 0 means no bound parameters.
      // trimMargin strips each line up to its bar.
      driver.execute(null, """
          |CREATE TABLE cached_posts (
          |    id TEXT PRIMARY KEY,
          |    title TEXT,
          |    body TEXT NOT NULL,
          |    author_name TEXT NOT NULL,
          |    author_avatar_url TEXT,
          |    media_urls TEXT,
          |    pinned INTEGER NOT NULL DEFAULT 0,
          |    is_methodology_block INTEGER NOT NULL DEFAULT 0,
          |    likes_count INTEGER NOT NULL DEFAULT 0,
          |    comments_count INTEGER NOT NULL DEFAULT 0,
          |    is_liked INTEGER NOT NULL DEFAULT 0,
          |    published_at TEXT NOT NULL,
          |    cached_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // SQLite has no boolean type, so flags such as is_deleted are INTEGER columns that default
      // to 0.
      driver.execute(null, """
          |CREATE TABLE cached_messages (
          |    id TEXT PRIMARY KEY,
          |    channel_id TEXT NOT NULL,
          |    sender_id TEXT NOT NULL,
          |    sender_name TEXT NOT NULL,
          |    sender_avatar_url TEXT,
          |    content TEXT,
          |    type TEXT NOT NULL DEFAULT 'text',
          |    media_url TEXT,
          |    media_metadata TEXT,
          |    reply_to_id TEXT,
          |    reply_to_sender TEXT,
          |    reply_to_preview TEXT,
          |    tags TEXT,
          |    reactions TEXT,
          |    status TEXT NOT NULL DEFAULT 'sent',
          |    created_at TEXT NOT NULL,
          |    edited_at TEXT,
          |    is_deleted INTEGER NOT NULL DEFAULT 0,
          |    cached_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE pending_messages (
          |    local_id TEXT PRIMARY KEY,
          |    channel_id TEXT NOT NULL,
          |    content TEXT,
          |    type TEXT NOT NULL DEFAULT 'text',
          |    media_url TEXT,
          |    reply_to_id TEXT,
          |    created_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Because id defaults to 1, every insert that omits id uses key 1, so a second such insert
      // conflicts with the first.
      driver.execute(null, """
          |CREATE TABLE auth_tokens (
          |    id INTEGER PRIMARY KEY DEFAULT 1,
          |    access_token TEXT NOT NULL,
          |    refresh_token TEXT NOT NULL,
          |    user_id TEXT NOT NULL,
          |    user_name TEXT NOT NULL,
          |    user_role TEXT NOT NULL,
          |    verification_status TEXT NOT NULL DEFAULT 'pending',
          |    updated_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Executes no statements and returns QueryResult.Unit whatever oldVersion, newVersion and
    // callbacks are given.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
