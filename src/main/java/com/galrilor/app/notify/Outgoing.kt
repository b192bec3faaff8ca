package com.galrilor.app.notify

import org.json.JSONObject

/** 一个由 NotificationFilter 决算为「转发」的通知——即要交给 [NotifyPipeline] 处理的载荷。 */
data class Outgoing(
    val key: String,
    val packageName: String,
    val appName: String,
    val title: String,
    val body: String,
    val postTime: Long,
    val ask: JSONObject? = null,
)
