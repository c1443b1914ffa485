package com.raltavik.vpn

private const val PREFS = "raltavik_prefs"

private const val KEY_VLESS = "vless_link"

private const val BOT_USERNAME = "ExampleVpnShop_bot"
