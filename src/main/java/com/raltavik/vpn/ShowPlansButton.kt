package com.raltavik.vpn
