/*
 * Provides typed reads and writes over a local SQLite cache through one SqlDriver. The cache holds
 * posts, chat messages, outgoing messages that are still queued, and a single auth-token row. Each
 * read comes in two forms: a generic one whose mapper receives every column with its nullability,
 * and a convenience one that passes a mapper building the row data class. Reads return Query
 * objects that bind their parameters each time they execute and listen on the table they read.
 * Each write runs one statement and then calls notifyQueries with that table's name, which tells
 * listening queries to run again.
 */
package com.midedor.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Every statement and listener registration below uses the driver passed here; TransacterImpl
 * supplies the transaction support and the notifyQueries call that every write method ends with.
 */
public class MidedorDbQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper receives columns by cursor index 0 to 12, in SELECT order. Each column read with !!
   * throws a NullPointerException during mapping if the stored value is NULL. Rows come newest
   * published_at first and are capped by limit, so limit 20 on 35 cached posts yields the 20 most
   * recent. SQLite treats a negative LIMIT as no limit.
   */
  public fun <T : Any> selectAllPosts(limit: Long, mapper: (
    id: String,
    title: String?,
    body: String,
    author_name: String,
    author_avatar_url: String?,
    media_urls: String?,
    pinned: Long,
    is_methodology_block: Long,
    likes_count: Long,
    comments_count: Long,
    is_liked: Long,
    published_at: String,
    cached_at: String,
  ) -> T): Query<T> = SelectAllPostsQuery(limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!
    )
  }

  /**
   * Passes each column straight into Cached_posts in the same positional order, so reordering the
   * mapper parameters would silently swap same-typed fields.
   */
  public fun selectAllPosts(limit: Long): Query<Cached_posts> = selectAllPosts(limit) { id,
      title, body, author_name, author_avatar_url, media_urls, pinned, is_methodology_block,
      likes_count, comments_count, is_liked, published_at, cached_at ->
    Cached_posts(
      id,
      title,
      body,
      author_name,
      author_avatar_url,
      media_urls,
      pinned,
      is_methodology_block,
      likes_count,
      comments_count,
      is_liked,
      published_at,
      cached_at
    )
  }

  /**
   * Built with the Query factory instead of a private subclass because it binds no parameters. It
   * matches only rows whose pinned value equals exactly 1, so a post stored with pinned 2 would
   * not appear. The result is listed newest published_at first and re-runs on any cached_posts
   * write.
   */
  public fun <T : Any> selectPinnedPosts(mapper: (
    id: String,
    title: String?,
    body: String,
    author_name: String,
    author_avatar_url: String?,
    media_urls: String?,
    pinned: Long,
    is_methodology_block: Long,
    likes_count: Long,
    comments_count: Long,
    is_liked: Long,
    published_at: String,
    cached_at: String,
  ) -> T): Query<T> = Query(-605120641, arrayOf("cached_posts"), driver, "MidedorDb.sq",
      "selectPinnedPosts",
      "SELECT cached_posts.id, cached_posts.title, cached_posts.body, cached_posts.author_name, cached_posts.author_avatar_url, cached_posts.media_urls, cached_posts.pinned, cached_posts.is_methodology_block, cached_posts.likes_count, cached_posts.comments_count, cached_posts.is_liked, cached_posts.published_at, cached_posts.cached_at FROM cached_posts WHERE pinned = 1 ORDER BY published_at DESC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!
    )
  }

  /**
   * Same mapping as the unpinned convenience form, so both return identical Cached_posts shapes.
   */
  public fun selectPinnedPosts(): Query<Cached_posts> = selectPinnedPosts { id, title, body,
      author_name, author_avatar_url, media_urls, pinned, is_methodology_block, likes_count,
      comments_count, is_liked, published_at, cached_at ->
    Cached_posts(
      id,
      title,
      body,
      author_name,
      author_avatar_url,
      media_urls,
      pinned,
      is_methodology_block,
      likes_count,
      comments_count,
      is_liked,
      published_at,
      cached_at
    )
  }

  /**
   * Looks a post up by exact id; an unknown id gives a query with no rows rather than an error.
   */
  public fun <T : Any> selectPostById(id: String, mapper: (
    id: String,
    title: String?,
    body: String,
    author_name: String,
    author_avatar_url: String?,
    media_urls: String?,
    pinned: Long,
    is_methodology_block: Long,
    likes_count: Long,
    comments_count: Long,
    is_liked: Long,
    published_at: String,
    cached_at: String,
  ) -> T): Query<T> = SelectPostByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)!!
    )
  }

  /**
   * The lambda names its first parameter id_ so it does not shadow the function's id argument; for
   * a row that matches, the two hold the same value.
   */
  public fun selectPostById(id: String): Query<Cached_posts> = selectPostById(id) { id_,
      title, body, author_name, author_avatar_url, media_urls, pinned, is_methodology_block,
      likes_count, comments_count, is_liked, published_at, cached_at ->
    Cached_posts(
      id_,
      title,
      body,
      author_name,
      author_avatar_url,
      media_urls,
      pinned,
      is_methodology_block,
      likes_count,
      comments_count,
      is_liked,
      published_at,
      cached_at
    )
  }

  /**
   * Maps 19 columns. Index 17 (is_deleted) is read as a Long, and every other column is read as a
   * String; only columns declared non-null in the mapper carry !!. An unknown id yields no rows.
   */
  public fun <T : Any> selectMessageById(id: String, mapper: (
    id: String,
    channel_id: String,
    sender_id: String,
    sender_name: String,
    sender_avatar_url: String?,
    content: String?,
    type: String,
    media_url: String?,
    media_metadata: String?,
    reply_to_id: String?,
    reply_to_sender: String?,
    reply_to_preview: String?,
    tags: String?,
    reactions: String?,
    status: String,
    created_at: String,
    edited_at: String?,
    is_deleted: Long,
    cached_at: String,
  ) -> T): Query<T> = SelectMessageByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getString(18)!!
    )
  }

  /**
   * Builds Cached_messages with the same positional order as the mapper; id_ avoids shadowing the
   * id argument.
   */
  public fun selectMessageById(id: String): Query<Cached_messages> = selectMessageById(id) { id_,
      channel_id, sender_id, sender_name, sender_avatar_url, content, type, media_url,
      media_metadata, reply_to_id, reply_to_sender, reply_to_preview, tags, reactions, status,
      created_at, edited_at, is_deleted, cached_at ->
    Cached_messages(
      id_,
      channel_id,
      sender_id,
      sender_name,
      sender_avatar_url,
      content,
      type,
      media_url,
      media_metadata,
      reply_to_id,
      reply_to_sender,
      reply_to_preview,
      tags,
      reactions,
      status,
      created_at,
      edited_at,
      is_deleted,
      cached_at
    )
  }

  /**
   * Returns at most limit messages of one channel, newest created_at first. For example, with 120
   * cached messages in a channel and limit 50, the result is the 50 latest in descending order;
   * callers that want chronological order must reverse it. created_at is compared as text, so this
   * order is chronological only if the stored strings sort that way.
   */
  public fun <T : Any> selectMessagesByChannel(
    channelId: String,
    limit: Long,
    mapper: (
      id: String,
      channel_id: String,
      sender_id: String,
      sender_name: String,
      sender_avatar_url: String?,
      content: String?,
      type: String,
      media_url: String?,
      media_metadata: String?,
      reply_to_id: String?,
      reply_to_sender: String?,
      reply_to_preview: String?,
      tags: String?,
      reactions: String?,
      status: String,
      created_at: String,
      edited_at: String?,
      is_deleted: Long,
      cached_at: String,
    ) -> T
  ): Query<T> = SelectMessagesByChannelQuery(channelId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getString(18)!!
    )
  }

  /**
   * Convenience form of the channel page, passing channelId and limit unchanged.
   */
  public fun selectMessagesByChannel(channelId: String, limit: Long): Query<Cached_messages> =
      selectMessagesByChannel(channelId, limit) { id, channel_id, sender_id, sender_name,
      sender_avatar_url, content, type, media_url, media_metadata, reply_to_id, reply_to_sender,
      reply_to_preview, tags, reactions, status, created_at, edited_at, is_deleted, cached_at ->
    Cached_messages(
      id,
      channel_id,
      sender_id,
      sender_name,
      sender_avatar_url,
      content,
      type,
      media_url,
      media_metadata,
      reply_to_id,
      reply_to_sender,
      reply_to_preview,
      tags,
      reactions,
      status,
      created_at,
      edited_at,
      is_deleted,
      cached_at
    )
  }

  /**
   * Returns every cached message of the channel, oldest first, with no cap. Its listener is
   * attached to the whole cached_messages table, so a write to any channel re-runs it, not just
   * writes to this one.
   */
  public fun <T : Any> observeMessagesByChannel(channelId: String, mapper: (
    id: String,
    channel_id: String,
    sender_id: String,
    sender_name: String,
    sender_avatar_url: String?,
    content: String?,
    type: String,
    media_url: String?,
    media_metadata: String?,
    reply_to_id: String?,
    reply_to_sender: String?,
    reply_to_preview: String?,
    tags: String?,
    reactions: String?,
    status: String,
    created_at: String,
    edited_at: String?,
    is_deleted: Long,
    cached_at: String,
  ) -> T): Query<T> = ObserveMessagesByChannelQuery(channelId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getString(18)!!
    )
  }

  /**
   * Convenience form of the full channel listing, mapping each row to Cached_messages.
   */
  public fun observeMessagesByChannel(channelId: String): Query<Cached_messages> =
      observeMessagesByChannel(channelId) { id, channel_id, sender_id, sender_name,
      sender_avatar_url, content, type, media_url, media_metadata, reply_to_id, reply_to_sender,
      reply_to_preview, tags, reactions, status, created_at, edited_at, is_deleted, cached_at ->
    Cached_messages(
      id,
      channel_id,
      sender_id,
      sender_name,
      sender_avatar_url,
      content,
      type,
      media_url,
      media_metadata,
      reply_to_id,
      reply_to_sender,
      reply_to_preview,
      tags,
      reactions,
      status,
      created_at,
      edited_at,
      is_deleted,
      cached_at
    )
  }

  /**
   * Reads only the id column of the newest message in the channel, so it has no mapper variant; an
   * empty channel yields no rows. Rows that tie on created_at have no defined order.
   */
  public fun selectLastMessageId(channelId: String): Query<String> =
      SelectLastMessageIdQuery(channelId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Lists the queued messages of one channel in ascending created_at order, since ORDER BY
   * defaults to ascending. Content may be NULL, for example for media-only entries, so it is not
   * forced non-null.
   */
  public fun <T : Any> selectPendingMessages(channelId: String, mapper: (
    local_id: String,
    channel_id: String,
    content: String?,
    type: String,
    media_url: String?,
    reply_to_id: String?,
    created_at: String,
  ) -> T): Query<T> = SelectPendingMessagesQuery(channelId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!
    )
  }

  /**
   * Convenience form building Pending_messages in column order.
   */
  public fun selectPendingMessages(channelId: String): Query<Pending_messages> =
      selectPendingMessages(channelId) { local_id, channel_id, content, type, media_url,
      reply_to_id, created_at ->
    Pending_messages(
      local_id,
      channel_id,
      content,
      type,
      media_url,
      reply_to_id,
      created_at
    )
  }

  /**
   * Lists queued messages across all channels in ascending created_at order. It uses the inline
   * Query factory because it binds no parameters, and it listens on pending_messages.
   */
  public fun <T : Any> selectAllPendingMessages(mapper: (
    local_id: String,
    channel_id: String,
    content: String?,
    type: String,
    media_url: String?,
    reply_to_id: String?,
    created_at: String,
  ) -> T): Query<T> = Query(1475892990, arrayOf("pending_messages"), driver, "MidedorDb.sq",
      "selectAllPendingMessages",
      "SELECT pending_messages.local_id, pending_messages.channel_id, pending_messages.content, pending_messages.type, pending_messages.media_url, pending_messages.reply_to_id, pending_messages.created_at FROM pending_messages ORDER BY created_at")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!
    )
  }

  /**
   * Convenience form of the cross-channel queue listing.
   */
  public fun selectAllPendingMessages(): Query<Pending_messages> = selectAllPendingMessages {
      local_id, channel_id, content, type, media_url, reply_to_id, created_at ->
    Pending_messages(
      local_id,
      channel_id,
      content,
      type,
      media_url,
      reply_to_id,
      created_at
    )
  }

  /**
   * Reads only the row with id 1, which is the only id saveAuthTokens ever writes, so the result
   * has zero or one row. Every column is read with !!, so a NULL token or user field throws during
   * mapping.
   */
  public fun <T : Any> getAuthTokens(mapper: (
    id: Long,
    access_token: String,
    refresh_token: String,
    user_id: String,
    user_name: String,
    user_role: String,
    verification_status: String,
    updated_at: String,
  ) -> T): Query<T> = Query(1546814616, arrayOf("auth_tokens"), driver, "MidedorDb.sq",
      "getAuthTokens",
      "SELECT auth_tokens.id, auth_tokens.access_token, auth_tokens.refresh_token, auth_tokens.user_id, auth_tokens.user_name, auth_tokens.user_role, auth_tokens.verification_status, auth_tokens.updated_at FROM auth_tokens WHERE id = 1")
      { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!
    )
  }

  /**
   * Builds Auth_tokens from the single stored row, in column order.
   */
  public fun getAuthTokens(): Query<Auth_tokens> = getAuthTokens { id, access_token, refresh_token,
      user_id, user_name, user_role, verification_status, updated_at ->
    Auth_tokens(
      id,
      access_token,
      refresh_token,
      user_id,
      user_name,
      user_role,
      verification_status,
      updated_at
    )
  }

  /**
   * Uses INSERT OR REPLACE, so a row that conflicts on a unique or primary key is deleted and this
   * one is inserted in its place. Re-caching a post therefore overwrites its counts, is_liked and
   * cached_at instead of failing.
   */
  public fun insertPost(
    id: String,
    title: String?,
    body: String,
    author_name: String,
    author_avatar_url: String?,
    media_urls: String?,
    pinned: Long,
    is_methodology_block: Long,
    likes_count: Long,
    comments_count: Long,
    is_liked: Long,
    published_at: String,
    cached_at: String,
  ) {
    // trimMargin strips the leading | markers from the SQL. The count 13 must equal the number of
    // ? placeholders and of bind calls below.
    driver.execute(849557433, """
        |INSERT OR REPLACE INTO cached_posts (
        |    id, title, body, author_name, author_avatar_url, media_urls,
        |    pinned, is_methodology_block, likes_count, comments_count, is_liked,
        |    published_at, cached_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // Bind indexes are zero-based and follow the column list. Swapping two same-typed binds
          // would store values in the wrong columns without any error.
          bindString(0, id)
          bindString(1, title)
          bindString(2, body)
          bindString(3, author_name)
          bindString(4, author_avatar_url)
          bindString(5, media_urls)
          bindLong(6, pinned)
          bindLong(7, is_methodology_block)
          bindLong(8, likes_count)
          bindLong(9, comments_count)
          bindLong(10, is_liked)
          bindString(11, published_at)
          bindString(12, cached_at)
        }
    // Runs after the statement so that queries listening on cached_posts re-read fresh data;
    // without this call, observers would keep stale rows.
    notifyQueries(849557433) { emit ->
      emit("cached_posts")
    }
  }

  /**
   * Compares cached_at with before as text. Rows whose cached_at sorts lower are removed, so both
   * values need the same sortable format for this to act as an age cut-off.
   */
  public fun deleteOldPosts(before: String) {
    driver.execute(1328527735,
        """DELETE FROM cached_posts WHERE cached_at < ?""", 1) {
          bindString(0, before)
        }
    notifyQueries(1328527735) { emit ->
      emit("cached_posts")
    }
  }

  /**
   * Deletes every cached post, pinned ones included, and notifies cached_posts listeners once.
   */
  public fun clearAllPosts() {
    driver.execute(872073055, """DELETE FROM cached_posts""", 0)
    notifyQueries(872073055) { emit ->
      emit("cached_posts")
    }
  }

  /**
   * INSERT OR REPLACE means a message that conflicts on a key replaces the stored row whole,
   * including status, reactions and is_deleted, rather than merging fields.
   */
  public fun insertMessage(
    id: String,
    channel_id: String,
    sender_id: String,
    sender_name: String,
    sender_avatar_url: String?,
    content: String?,
    type: String,
    media_url: String?,
    media_metadata: String?,
    reply_to_id: String?,
    reply_to_sender: String?,
    reply_to_preview: String?,
    tags: String?,
    reactions: String?,
    status: String,
    created_at: String,
    edited_at: String?,
    is_deleted: Long,
    cached_at: String,
  ) {
    // The count 19 must match the placeholders and the binds below.
    driver.execute(269442638, """
        |INSERT OR REPLACE INTO cached_messages (
        |    id, channel_id, sender_id, sender_name, sender_avatar_url,
        |    content, type, media_url, media_metadata,
        |    reply_to_id, reply_to_sender, reply_to_preview,
        |    tags, reactions, status,
        |    created_at, edited_at, is_deleted, cached_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 19) {
          bindString(0, id)
          bindString(1, channel_id)
          bindString(2, sender_id)
          bindString(3, sender_name)
          bindString(4, sender_avatar_url)
          bindString(5, content)
          bindString(6, type)
          bindString(7, media_url)
          bindString(8, media_metadata)
          bindString(9, reply_to_id)
          bindString(10, reply_to_sender)
          bindString(11, reply_to_preview)
          bindString(12, tags)
          bindString(13, reactions)
          bindString(14, status)
          bindString(15, created_at)
          bindString(16, edited_at)
          // is_deleted is the only column bound as a Long; all the others are strings, and the
          // nullable ones can be bound as NULL.
          bindLong(17, is_deleted)
          bindString(18, cached_at)
        }
    notifyQueries(269442638) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * status is bound first and id second, matching the placeholder order. An unknown id updates no
   * rows, but listeners are still notified.
   */
  public fun updateMessageStatus(status: String, id: String) {
    driver.execute(696683472,
        """UPDATE cached_messages SET status = ? WHERE id = ?""", 2) {
          bindString(0, status)
          bindString(1, id)
        }
    notifyQueries(696683472) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * Moves a message from oldId to newId and forces status to 'sent' in one statement, so no reader
   * sees the new id with the old status. It does not touch pending_messages; the queued copy is
   * removed only by deletePendingMessage. If oldId is absent, no row changes.
   */
  public fun replaceTempMessage(newId: String, oldId: String) {
    driver.execute(1479329535,
        """UPDATE cached_messages SET id = ?, status = 'sent' WHERE id = ?""", 2) {
          bindString(0, newId)
          bindString(1, oldId)
        }
    notifyQueries(1479329535) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * Removes the row outright; the is_deleted column plays no part here.
   */
  public fun deleteMessageById(id: String) {
    driver.execute(348563726,
        """DELETE FROM cached_messages WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(348563726) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * Deletes only the rows of this channel; queued messages for the channel in pending_messages are
   * kept.
   */
  public fun clearChannelMessages(channelId: String) {
    driver.execute(1405266466,
        """DELETE FROM cached_messages WHERE channel_id = ?""", 1) {
          bindString(0, channelId)
        }
    notifyQueries(1405266466) { emit ->
      emit("cached_messages")
    }
  }

  /**
   * Uses a plain INSERT, unlike the other inserts here, so a key conflict on local_id is not
   * replaced but surfaces as the driver's constraint error.
   */
  public fun insertPendingMessage(
    local_id: String,
    channel_id: String,
    content: String?,
    type: String,
    media_url: String?,
    reply_to_id: String?,
    created_at: String,
  ) {
    driver.execute(-940459447, """
        |INSERT INTO pending_messages (
        |    local_id, channel_id, content, type, media_url, reply_to_id, created_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, local_id)
          bindString(1, channel_id)
          bindString(2, content)
          bindString(3, type)
          bindString(4, media_url)
          bindString(5, reply_to_id)
          bindString(6, created_at)
        }
    notifyQueries(-940459447) { emit ->
      emit("pending_messages")
    }
  }

  /**
   * Removes one queued message by its local_id; notifies pending_messages listeners even when no
   * row matched.
   */
  public fun deletePendingMessage(localId: String) {
    driver.execute(639004091,
        """DELETE FROM pending_messages WHERE local_id = ?""", 1) {
          bindString(0, localId)
        }
    notifyQueries(639004091) { emit ->
      emit("pending_messages")
    }
  }

  /**
   * Empties the whole outgoing queue for every channel.
   */
  public fun clearAllPendingMessages() {
    driver.execute(-881806193, """DELETE FROM pending_messages""", 0)
    notifyQueries(-881806193) { emit ->
      emit("pending_messages")
    }
  }

  /**
   * The id is fixed to 1 in the SQL itself, so 7 values are bound for 8 columns. Each save
   * overwrites the single row that getAuthTokens reads.
   */
  public fun saveAuthTokens(
    access_token: String,
    refresh_token: String,
    user_id: String,
    user_name: String,
    user_role: String,
    verification_status: String,
    updated_at: String,
  ) {
    driver.execute(-837803137, """
        |INSERT OR REPLACE INTO auth_tokens (
        |    id, access_token, refresh_token, user_id, user_name, user_role,
        |    verification_status, updated_at
        |) VALUES (1, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, access_token)
          bindString(1, refresh_token)
          bindString(2, user_id)
          bindString(3, user_name)
          bindString(4, user_role)
          bindString(5, verification_status)
          bindString(6, updated_at)
        }
    notifyQueries(-837803137) { emit ->
      emit("auth_tokens")
    }
  }

  /**
   * After this, getAuthTokens yields no rows until the next saveAuthTokens.
   */
  public fun clearAuthTokens() {
    driver.execute(1562235599, """DELETE FROM auth_tokens""", 0)
    notifyQueries(1562235599) { emit ->
      emit("auth_tokens")
    }
  }

  /**
   * An inner class so that it can reach the outer driver. It keeps limit so that every
   * re-execution after a notification binds the same cap.
   */
  private inner class SelectAllPostsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the same table name that the post writes emit, which is how those writes
     * reach this query's listeners.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cached_posts", listener = listener)
    }

    /**
     * Must use the same table name as addListener, or a removed listener keeps receiving
     * notifications.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_posts", listener = listener)
    }

    /**
     * The driver runs the SQL and hands the cursor to the mapper; limit is rebound at index 0 on
     * every execution.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1638324366,
        """SELECT cached_posts.id, cached_posts.title, cached_posts.body, cached_posts.author_name, cached_posts.author_avatar_url, cached_posts.media_urls, cached_posts.pinned, cached_posts.is_methodology_block, cached_posts.likes_count, cached_posts.comments_count, cached_posts.is_liked, cached_posts.published_at, cached_posts.cached_at FROM cached_posts ORDER BY published_at DESC LIMIT ?""",
        mapper, 1) {
      bindLong(0, limit)
    }

    /**
     * Labels the query by file and query name, for example when it shows up in logs.
     */
    override fun toString(): String = "MidedorDb.sq:selectAllPosts"
  }

  /**
   * Holds the looked-up id and listens on cached_posts, so an insert or delete of any post re-runs
   * it.
   */
  private inner class SelectPostByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cached_posts", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_posts", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(610533998,
        """SELECT cached_posts.id, cached_posts.title, cached_posts.body, cached_posts.author_name, cached_posts.author_avatar_url, cached_posts.media_urls, cached_posts.pinned, cached_posts.is_methodology_block, cached_posts.likes_count, cached_posts.comments_count, cached_posts.is_liked, cached_posts.published_at, cached_posts.cached_at FROM cached_posts WHERE id = ?""",
        mapper, 1) {
      // Binds the id as the only parameter of the WHERE clause.
      bindString(0, id)
    }

    override fun toString(): String = "MidedorDb.sq:selectPostById"
  }

  /**
   * Same listening pattern as the post lookup, but on cached_messages, which every message write
   * emits.
   */
  private inner class SelectMessageByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cached_messages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_messages", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1802497309,
        """SELECT cached_messages.id, cached_messages.channel_id, cached_messages.sender_id, cached_messages.sender_name, cached_messages.sender_avatar_url, cached_messages.content, cached_messages.type, cached_messages.media_url, cached_messages.media_metadata, cached_messages.reply_to_id, cached_messages.reply_to_sender, cached_messages.reply_to_preview, cached_messages.tags, cached_messages.reactions, cached_messages.status, cached_messages.created_at, cached_messages.edited_at, cached_messages.is_deleted, cached_messages.cached_at FROM cached_messages WHERE id = ?""",
        mapper, 1) {
      // Binds the message id as the only parameter.
      bindString(0, id)
    }

    override fun toString(): String = "MidedorDb.sq:selectMessageById"
  }

  /**
   * Holds both channelId and limit; they are bound in that order to match the two placeholders.
   */
  private inner class SelectMessagesByChannelQuery<out T : Any>(
    public val channelId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cached_messages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_messages", listener = listener)
    }

    /**
     * Sorts in descending order before applying LIMIT, so the cap keeps the newest rows rather
     * than the oldest.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1174866532,
        """
        |SELECT cached_messages.id, cached_messages.channel_id, cached_messages.sender_id, cached_messages.sender_name, cached_messages.sender_avatar_url, cached_messages.content, cached_messages.type, cached_messages.media_url, cached_messages.media_metadata, cached_messages.reply_to_id, cached_messages.reply_to_sender, cached_messages.reply_to_preview, cached_messages.tags, cached_messages.reactions, cached_messages.status, cached_messages.created_at, cached_messages.edited_at, cached_messages.is_deleted, cached_messages.cached_at FROM cached_messages
        |WHERE channel_id = ?
        |ORDER BY created_at DESC
        |LIMIT ?
        """.trimMargin(), mapper, 2) {
      bindString(0, channelId)
      bindLong(1, limit)
    }

    override fun toString(): String = "MidedorDb.sq:selectMessagesByChannel"
  }

  /**
   * Holds only channelId because the whole channel is read; any cached_messages write from any
   * channel triggers a re-run.
   */
  private inner class ObserveMessagesByChannelQuery<out T : Any>(
    public val channelId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cached_messages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_messages", listener = listener)
    }

    /**
     * Sorts in ascending order with no LIMIT, so the result grows with the channel's cache.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2075395012,
        """
        |SELECT cached_messages.id, cached_messages.channel_id, cached_messages.sender_id, cached_messages.sender_name, cached_messages.sender_avatar_url, cached_messages.content, cached_messages.type, cached_messages.media_url, cached_messages.media_metadata, cached_messages.reply_to_id, cached_messages.reply_to_sender, cached_messages.reply_to_preview, cached_messages.tags, cached_messages.reactions, cached_messages.status, cached_messages.created_at, cached_messages.edited_at, cached_messages.is_deleted, cached_messages.cached_at FROM cached_messages
        |WHERE channel_id = ?
        |ORDER BY created_at ASC
        """.trimMargin(), mapper, 1) {
      bindString(0, channelId)
    }

    override fun toString(): String = "MidedorDb.sq:observeMessagesByChannel"
  }

  /**
   * Its mapper reads a single column, matching the one-column SELECT of id.
   */
  private inner class SelectLastMessageIdQuery<out T : Any>(
    public val channelId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cached_messages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_messages", listener = listener)
    }

    /**
     * LIMIT 1 after the descending sort keeps only the latest message's id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(134093104,
        """SELECT id FROM cached_messages WHERE channel_id = ? ORDER BY created_at DESC LIMIT 1""",
        mapper, 1) {
      bindString(0, channelId)
    }

    override fun toString(): String = "MidedorDb.sq:selectLastMessageId"
  }

  /**
   * Listens on pending_messages rather than cached_messages, so sending or replacing a cached
   * message does not re-run it; only queue writes do.
   */
  private inner class SelectPendingMessagesQuery<out T : Any>(
    public val channelId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("pending_messages", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("pending_messages", listener = listener)
    }

    /**
     * Filters by channel and sorts by created_at in ascending order, so queued messages come back
     * in the order they were queued, as long as created_at strings sort chronologically.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(905047719,
        """
        |SELECT pending_messages.local_id, pending_messages.channel_id, pending_messages.content, pending_messages.type, pending_messages.media_url, pending_messages.reply_to_id, pending_messages.created_at FROM pending_messages
        |WHERE channel_id = ?
        |ORDER BY created_at
        """.trimMargin(), mapper, 1) {
      bindString(0, channelId)
    }

    override fun toString(): String = "MidedorDb.sq:selectPendingMessages"
  }
}
