package com.dorrafen.aitalk

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Shared conference-call UI primitives: layout metrics, palette, the full-screen
 * cards, avatar colors and the overlay-window sizing rule.
 */
object ConferenceUi {

    // Call-control colors.
    const val GREEN = 0xFF16A34A.toInt()
    const val GREEN_ACTIVE = 0xFF15803D.toInt()
    const val DANGER = 0xFFDC2626.toInt()

    // Room palette.
    const val DARK_GROUND = 0xFF0F172A.toInt()
    const val HEADER = 0xFFE6E8EC.toInt()
    const val HEADER_LINE = 0xFFD5D9DF.toInt()
    const val TEXT = 0xFF111827.toInt()
    const val SECONDARY = 0xFF4B5563.toInt()
    const val GROUND = 0xFFECEEF2.toInt()
    const val CARD = 0xFFFFFFFF.toInt()
    const val MUTED = 0xFF6B7280.toInt()
    const val DIVIDER = 0xFFDFE2E7.toInt()
    /**
     * This is DARK_GROUND's RGB at alpha 0x73, so the content behind the card stays partly
     * visible.
     */
    const val SCRIM = 0x730F172A

    /** dp → px against the context's display metrics. */
    fun dp(ctx: Context, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

    /** Sets the text size in sp, so it follows the user's font scale. */
    fun sp(tv: TextView, v: Float) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, v)
    }

    /** Sets the text size in dp, ignoring the user's font scale. */
    fun dpText(tv: TextView, v: Float) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, v)
    }

    fun rounded(color: Int, radiusPx: Float): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        cornerRadius = radiusPx
    }

    /** Tinted icon, sized square in dp. */
    fun icon(ctx: Context, res: Int, tint: Int, sizeDp: Int): ImageView = ImageView(ctx).apply {
        setImageResource(res)
        imageTintList = ColorStateList.valueOf(tint)
        layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp))
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    fun circle(color: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

    /**
     * "Meeting ended" card: a translucent scrim that dismisses on tap, with a
     * centered icon circle, title, body and a single full-width green button
     * that also dismisses.
     */
    fun meetingEndedCard(ctx: Context, onDismiss: () -> Unit): View {
        val scrim = FrameLayout(ctx).apply {
            setBackgroundColor(SCRIM)
            // The scrim consumes every tap outside the card, so views underneath never receive it.
            isClickable = true
            setOnClickListener { onDismiss() }
        }
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(CARD, dp(ctx, 22).toFloat())
            setPadding(dp(ctx, 24), dp(ctx, 24), dp(ctx, 24), dp(ctx, 20))
            isClickable = true // swallow taps so they don't reach the scrim
        }
        // Danger-tinted icon in a soft red circle.
        val iconWrap = FrameLayout(ctx).apply {
            // This is DANGER's RGB with a low alpha, giving the soft red behind the icon.
            background = circle(0x1FDC2626)
        }
        iconWrap.addView(icon(ctx, R.drawable.ic_conf_ended, DANGER, 26).apply {
            // This replaces the LinearLayout params set by icon(), because a FrameLayout parent
            // needs its own params for Gravity.CENTER to apply.
            layoutParams = FrameLayout.LayoutParams(dp(ctx, 26), dp(ctx, 26), Gravity.CENTER)
        })
        val iconLp = LinearLayout.LayoutParams(dp(ctx, 56), dp(ctx, 56)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(ctx, 16)
        }
        val title = TextView(ctx).apply {
            text = ctx.getString(R.string.conf_ended_title)
            setTextColor(TEXT); sp(this, 22f); typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }
        val body = TextView(ctx).apply {
            text = ctx.getString(R.string.conf_ended_body)
            setTextColor(SECONDARY); sp(this, 15f)
            gravity = Gravity.CENTER
            setPadding(0, dp(ctx, 10), 0, dp(ctx, 20))
        }
        // Rounded-rect button with a 14dp radius.
        val button = TextView(ctx).apply {
            text = ctx.getString(R.string.conf_ended_back)
            setTextColor(Color.WHITE); sp(this, 17f); typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = rounded(GREEN, dp(ctx, 14).toFloat())
            isClickable = true; isFocusable = true
            setOnClickListener { onDismiss() }
        }
        card.addView(iconWrap, iconLp)
        card.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        card.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        card.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 52)))
        // The card wraps its content height and is centered vertically, with 28dp kept clear on
        // each side.
        scrim.addView(card, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ).apply { leftMargin = dp(ctx, 28); rightMargin = dp(ctx, 28) })
        return scrim
    }

    /**
     * Floating-overlay window geometry. [MATCH_PARENT] mirrors
     * [ViewGroup.LayoutParams.MATCH_PARENT] (-1).
     */
    data class Bounds(val left: Int, val top: Int, val width: Int, val height: Int) {
        /**
         * The bounds count as full only when both width and height are -1. A single -1 is treated
         * as a sized rect.
         */
        val isFullWindow: Boolean get() = width == MATCH_PARENT && height == MATCH_PARENT
        companion object {
            const val MATCH_PARENT = -1
            /** The whole window. */
            val FULL = Bounds(0, 0, MATCH_PARENT, MATCH_PARENT)
        }
    }

    /**
     * Where the floating conference window should sit: the whole window when
     * [confFull], otherwise [rect], or null when there is no rect yet.
     */
    fun overlayBounds(
        confFull: Boolean,
        rect: ConferenceRect?,
    ): Bounds? = when {
        // confFull is tested first, so the full window wins even when rect is still null.
        confFull -> Bounds.FULL
        // Null means not full and no rect yet, and the caller has to handle that case.
        rect == null -> null
        else -> Bounds(rect.left, rect.top, rect.width, rect.height)
    }

    /**
     * "Signed out" panel: themed background, the sign-in prompt and a pill
     * "Sign in" button.
     */
    fun signInCard(ctx: Context, theme: String, onSignIn: () -> Unit): View {
        val s = LocaleStash.wrap(ctx)
        val p = Palette.of(theme)
        val bg = p.bg
        val fg = p.fg
        val msg = TextView(ctx).apply {
            text = s.getString(R.string.conf_signin_prompt)
            setTextColor(fg); sp(this, 16f)
            gravity = Gravity.CENTER
        }
        val action = TextView(ctx).apply {
            text = s.getString(R.string.conf_signin_action)
            setTextColor(DARK_GROUND); sp(this, 15f)
            gravity = Gravity.CENTER
            background = rounded(0xFF4ADE80.toInt(), dp(ctx, 20).toFloat())
            setPadding(dp(ctx, 28), dp(ctx, 10), dp(ctx, 28), dp(ctx, 10))
            setOnClickListener { onSignIn() }
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(bg)
            // The panel consumes taps so they never reach views beneath it.
            isClickable = true
            addView(msg, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(action, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 18) })
        }
    }

    /**
     * Join-loading card: icon + "AiTalk" + a phased status line + subtitle +
     * spinner. The status line's text is swapped by [setLoadingPhase].
     */
    fun loadingCard(ctx: Context, theme: String): View {
        val s = LocaleStash.wrap(ctx)
        val p = Palette.of(theme)
        val phase = TextView(ctx).apply {
            // The card starts on the SIGNING_IN text, so a card shown before any setLoadingPhase
            // call matches that phase.
            text = s.getString(R.string.conf_loading_signin)
            setTextColor(p.fg); sp(this, 16f)
            gravity = Gravity.CENTER
        }
        val sub = TextView(ctx).apply {
            text = s.getString(R.string.conf_loading_wait)
            // This uses the same exact "dark" match as Palette.of, so the subtitle color follows
            // the palette choice.
            setTextColor(if (theme == "dark") 0xFF94A3B8.toInt() else 0xFF475569.toInt())
            sp(this, 13f)
            gravity = Gravity.CENTER
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(p.bg)
            // Video-camera glyph in the light-green accent.
            addView(icon(ctx, R.drawable.ic_conf_video, 0xFF4ADE80.toInt(), 44))
            addView(TextView(ctx).apply { text = "AiTalk"; setTextColor(p.fg); sp(this, 20f); gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 12) })
            addView(phase, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 20) })
            addView(sub, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 6) })
            addView(ProgressBar(ctx).apply { isIndeterminate = true; indeterminateTintList = ColorStateList.valueOf(0xFF4ADE80.toInt()) },
                LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 28)).apply { topMargin = dp(ctx, 22) })
            // setLoadingPhase finds the status line through this tag, so setting another tag on
            // this card silently stops phase updates.
            tag = phase // marker so callers can find the phase TextView to update
        }
    }

    /** Swap the loading card's status line to the current recovery phase. */
    fun setLoadingPhase(card: View, ctx: Context, phase: ConferenceRecovery.LoadingPhase) {
        // Any view not built by loadingCard has no TextView tag, so the call does nothing.
        val tv = card.tag as? TextView ?: return
        val s = LocaleStash.wrap(ctx)
        // Because this when is an expression over the enum, adding a LoadingPhase without a string
        // here stops compilation.
        tv.text = s.getString(when (phase) {
            ConferenceRecovery.LoadingPhase.SIGNING_IN -> R.string.conf_loading_signin
            ConferenceRecovery.LoadingPhase.CONNECTING_TO_MEETING -> R.string.conf_loading_meeting
            ConferenceRecovery.LoadingPhase.STILL_CONNECTING -> R.string.conf_loading_still
        })
    }

    /** Theme palette for the cards. */
    data class Palette(val bg: Int, val fg: Int) {
        companion object {
            val LIGHT = Palette(0xFFF1F3F6.toInt(), 0xFF0F172A.toInt())
            val DARK = Palette(0xFF0B1220.toInt(), 0xFFE2E8F0.toInt())
            /**
             * Only the exact string "dark" selects DARK. Any other value, including an empty or
             * mistyped one, falls back to LIGHT.
             */
            fun of(theme: String) = if (theme == "dark") DARK else LIGHT
        }
    }

    /** Stable avatar color from a participant identity. */
    fun avatarColor(seed: String): Int {
        val palette = intArrayOf(
            0xFF6366F1.toInt(), 0xFF0EA5E9.toInt(), 0xFF10B981.toInt(), 0xFFF59E0B.toInt(),
            0xFFEF4444.toInt(), 0xFF8B5CF6.toInt(), 0xFFEC4899.toInt(), 0xFF14B8A6.toInt()
        )
        // Int arithmetic wraps on overflow, so a long seed can give a negative hash. The same seed
        // always gives the same color, and an empty seed hashes to 0, which picks the first entry.
        val hash = seed.fold(0) { acc, c -> acc * 31 + c.code }
        // floorMod keeps the index in 0..7 even for a negative hash, where % would give a negative
        // index and throw. For example, floorMod(-3, 8) = 5, and seed "a" hashes to 97, and 97 mod
        // 8 = 1, which picks 0xFF0EA5E9.
        return palette[Math.floorMod(hash, palette.size)]
    }
}
