package com.raltavik.vpn

private const val CHANNEL_MESSAGES = "raltavik_messages"

private const val JOB_ID = 4201

private const val NOTIFY_MESSAGE_BASE = 2100

private const val NOTIFY_SUBSCRIPTION = 2200
const val EXTRA_OPEN_CHAT = "com.raltavik.vpn.OPEN_CHAT"

const val EXTRA_KEY_READY = "com.raltavik.vpn.KEY_READY"

const val EXTRA_UPDATE = "com.raltavik.vpn.UPDATE"

const val EXTRA_BUY = "com.raltavik.vpn.BUY"

const val EXTRA_RENEW = "com.raltavik.vpn.RENEW"

private const val NOTIFY_KEY_READY = 2001
