package com.dorrafen.aitalk

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Keeps the page's chosen language tag in the shell's preferences, and builds a
 * context whose resources resolve it.
 *
 * Only a tag that passes [VALID] is ever stored; anything else is rejected and logged.
 */
object LocaleStash {
    private const val PREFS = "aitalk.shell"
    private const val KEY_LANG = "shell.lang"

    /**
     * A BCP-47-style language tag and nothing else: 2-3 letters, then up to two
     * subtags of 2-8 letters or digits. This covers `zh`, `zh-TW`, `en` and
     * `zh-Hant-TW`, and does NOT cover quotes, braces, or other separators.
     * Anything failing this fails closed.
     */
    private val VALID = Regex("^[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8}){0,2}$")

    /**
     * Persist [raw] as the page's language. Returns whether a valid tag is stored.
     * Never throws: a bad value, or an error while writing, logs a reason tag and
     * returns false.
     *
     * An unchanged tag is logged as a NO-OP and not written again.
     */
    fun stash(ctx: Context, raw: String?, src: String): Boolean {
        // A null raw becomes an empty string and is rejected below. Surrounding spaces are
        // trimmed, so " en " is stored as "en".
        val tag = raw?.trim().orEmpty()
        // The length cap is tighter than the pattern. VALID alone would accept 21 characters (3 +
        // 9 + 9, e.g. "abc-12345678-12345678"), which this check rejects.
        if (tag.isEmpty() || tag.length > 20 || !VALID.matches(tag)) {
            TBLog.log("lang.stash REJECT src=$src raw=${raw?.take(24)} — not a language tag")
            return false
        }
        return try {
            val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val prev = prefs.getString(KEY_LANG, null)
            // An unchanged tag returns true without a write, because the valid tag is already
            // stored.
            if (prev == tag) {
                TBLog.log("lang.stash NO-OP code=$tag src=$src (unchanged)")
                return true
            }
            prefs.edit().putString(KEY_LANG, tag).commit()
            TBLog.log("lang.stash code=$tag src=$src prev=${prev ?: "(none)"}")
            true
        } catch (e: Throwable) {
            TBLog.log("lang.stash FAILED src=$src cls=${e::class.java.simpleName}")
            false
        }
    }

    /**
     * The stored tag, or null for "never chosen". Reads through the APPLICATION
     * context, the same store [stash] writes.
     */
    fun get(ctx: Context): String? = try {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LANG, null)
    } catch (_: Throwable) { null }

    /**
     * The stored tag, read through [ctx]'s own context rather than the application
     * context. Null when nothing is stored or the read fails.
     */
    fun current(ctx: Context): String? = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANG, null)
    } catch (_: Throwable) { null }

    /**
     * The context whose resources resolve the stored language.
     *
     * Returns [base] unchanged when nothing was stashed: no override is a valid state,
     * and the system language is what it should follow.
     */
    fun wrap(base: Context): Context {
        // A null here means either nothing was stored or the read failed. Both keep the system
        // language.
        val tag = get(base) ?: return base
        return try {
            val locale = Locale.forLanguageTag(tag)
            // A tag `forLanguageTag` cannot parse comes back as an EMPTY locale.
            // That must not become an override.
            if (locale.language.isNullOrEmpty()) return base
            // Copying base's configuration keeps every other setting (font scale, orientation,
            // density) and changes only the locale.
            val cfg = Configuration(base.resources.configuration)
            cfg.setLocale(locale)
            base.createConfigurationContext(cfg)
        } catch (_: Throwable) { base }
    }
}
