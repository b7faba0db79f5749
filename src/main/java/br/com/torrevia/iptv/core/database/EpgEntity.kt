package br.com.torrevia.iptv.core.database

import androidx.room.Entity
import androidx.room.Index

/** One programme of a channel's guide; times are epoch milliseconds. */
@Entity(
    tableName = "epg",
    primaryKeys = ["channelId", "startMs"],
    indices = [Index("channelId", "startMs", "endMs")],
)
data class EpgEntity(
    val channelId: String,
    val startMs: Long,
    val endMs: Long,
    val title: String,
    val description: String,
)
