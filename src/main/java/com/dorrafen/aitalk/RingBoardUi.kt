package com.dorrafen.aitalk

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The shared full-screen ring sheet used by [IncomingCallActivity] and
 * [IncomingMeetingActivity]: logo, title, the caller in an avatar circle,
 * the invites line, then a red Decline and an accent Accept button.
 * Built in code with the [ConferenceUi] primitives.
 */
object RingBoardUi {

    fun build(
        ctx: Context, logoRes: Int, title: String, caller: String, invites: String, accentHex: String,
        declineText: String, acceptText: String, onDecline: () -> Unit, onAccept: () -> Unit,
    ): View {
        val dp = { v: Int -> ConferenceUi.dp(ctx, v) }
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        val logo = ImageView(ctx).apply {
            setImageResource(logoRes)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val titleView = TextView(ctx).apply {
            text = title
            setTextColor(0xFFE2E8F0.toInt()); ConferenceUi.sp(this, 18f)
            gravity = Gravity.CENTER
        }
        // The avatar circle shows the caller's initial on the caller's stable colour.
        val avatar = FrameLayout(ctx).apply { background = ConferenceUi.circle(ConferenceUi.avatarColor(caller)) }
        avatar.addView(TextView(ctx).apply {
            text = caller.trim().take(1).uppercase()
            setTextColor(Color.WHITE); ConferenceUi.sp(this, 44f); typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val callerView = TextView(ctx).apply {
            text = caller
            setTextColor(Color.WHITE); ConferenceUi.sp(this, 26f); typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }
        val invitesView = TextView(ctx).apply {
            text = invites
            setTextColor(0xFF94A3B8.toInt()); ConferenceUi.sp(this, 15f)
            gravity = Gravity.CENTER
        }
        val buttons = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(button(ctx, declineText, ConferenceUi.DANGER, onDecline),
                LinearLayout.LayoutParams(0, dp(56), 1f).apply { rightMargin = dp(12) })
            addView(button(ctx, acceptText, Color.parseColor(accentHex), onAccept),
                LinearLayout.LayoutParams(0, dp(56), 1f).apply { leftMargin = dp(12) })
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(ConferenceUi.DARK_GROUND)
            setPadding(dp(28), dp(48), dp(28), dp(40))
            addView(logo, LinearLayout.LayoutParams(dp(56), dp(56)))
            addView(titleView, LinearLayout.LayoutParams(wrap, wrap).apply { topMargin = dp(12) })
            // The two weighted spacers keep the caller block centred between header and buttons.
            addView(View(ctx), LinearLayout.LayoutParams(0, 0, 1f))
            addView(avatar, LinearLayout.LayoutParams(dp(112), dp(112)))
            addView(callerView, LinearLayout.LayoutParams(wrap, wrap).apply { topMargin = dp(20) })
            addView(invitesView, LinearLayout.LayoutParams(wrap, wrap).apply { topMargin = dp(8) })
            addView(View(ctx), LinearLayout.LayoutParams(0, 0, 1f))
            addView(buttons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wrap))
        }
    }

    /** Pill button with bold white text on [color]. */
    private fun button(ctx: Context, label: String, color: Int, onTap: () -> Unit): TextView = TextView(ctx).apply {
        text = label
        setTextColor(Color.WHITE); ConferenceUi.sp(this, 17f); typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        background = ConferenceUi.rounded(color, ConferenceUi.dp(ctx, 28).toFloat())
        isClickable = true; isFocusable = true
        setOnClickListener { onTap() }
    }
}
