package com.dorrafen.aitalk

import org.json.JSONObject

/**
 * A conference surface's rect in device pixels (the page's CSS values multiplied by `dpr`).
 */
data class ConferenceRect(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
    val dpr: Double
) {
    override fun toString(): String = "l=$left t=$top w=$width h=$height dpr=$dpr"

    companion object {
        /**
         * Parse the rect payload the page sends. The result carries the reason a rect was
         * rejected, or "ok".
         */
        fun parse(json: String): Result {
            // Malformed JSON is rejected as "not_json" instead of throwing.
            val o = try {
                JSONObject(json)
            } catch (_: Throwable) {
                return Result(null, "not_json")
            }
            // Keys are only checked for presence; a present but non-numeric value falls back to
            // 0.0 below.
            for (k in listOf("top", "left", "width", "height", "dpr")) {
                if (!o.has(k)) return Result(null, "missing_$k")
            }
            val dpr = o.optDouble("dpr", 0.0)
            // dpr must be positive and finite, since every size is multiplied by it.
            if (dpr <= 0.0 || dpr.isNaN() || dpr.isInfinite()) return Result(null, "bad_dpr")
            // For example, width 320 at dpr 2.5 gives 800 px; toInt truncates, so 0.3 at dpr 2
            // gives 0 and is rejected.
            val widthPx = (o.optDouble("width", 0.0) * dpr).toInt()
            val heightPx = (o.optDouble("height", 0.0) * dpr).toInt()
            // The reason carries the computed sizes, for example "empty_0x480".
            if (widthPx <= 0 || heightPx <= 0) return Result(null, "empty_${widthPx}x$heightPx")
            return Result(
                ConferenceRect(
                    left = (o.optDouble("left", 0.0) * dpr).toInt(),
                    top = (o.optDouble("top", 0.0) * dpr).toInt(),
                    width = widthPx,
                    height = heightPx,
                    dpr = dpr
                ),
                "ok"
            )
        }
    }

    data class Result(val rect: ConferenceRect?, val reason: String)
}
