package com.github.alrador.on_map_nav.model

class UnifiedRemainInfo(remainDistance: Int, remainTime: Int)
