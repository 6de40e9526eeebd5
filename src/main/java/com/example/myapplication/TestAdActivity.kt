/*
 * Shows a full-screen black placeholder ad with a 20-second countdown, and grants a reward when
 * the countdown ends. start launches the activity and stores the caller's callback on
 * MyApplication, and onCreate reads it from there. When the timer's onFinish runs, it sets the
 * finished flag, hides the countdown row and calls showRewardIssuedDialog, which runs the callback
 * and shows the final close button. Before the end, the back press and the small close button only
 * offer an abandon dialog. rewardIssued is saved across recreation, so a restored screen opens in
 * the closable state and does not pay the reward again.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class TestAdActivity : AppCompatActivity() {
    private var countDownTimer: CountDownTimer? = null
    private lateinit var countdownText: TextView
    private lateinit var earlyCloseButton: TextView
    private lateinit var closeButton: TextView
    private lateinit var topRightContainer: LinearLayout
    /**
     * isCountdownFinished controls the abandon paths (early close button and back press).
     * rewardIssued controls the final close button and is the only state that is saved.
     */
    private var isCountdownFinished = false
    private var rewardIssued = false
    /**
     * Read once in onCreate from MyApplication. It is null when the application is not
     * MyApplication or no callback was stored, and then the reward step calls nothing.
     */
    private var onAdWatched: (() -> Unit)? = null

    companion object {
        private const val AD_DURATION_MS = 20000L
        private const val COUNTDOWN_INTERVAL_MS = 1000L
        private const val KEY_REWARD_ISSUED = "reward_issued"

        fun start(activity: Activity, onAdWatched: () -> Unit) {
            // If the application is not MyApplication, the as? cast gives null and the callback is
            // never stored.
            activity.startActivity(Intent(activity, TestAdActivity::class.java))
            // The callback is handed over through the application object
            (activity.application as? MyApplication)?.testAdCallback = onAdWatched
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = android.widget.FrameLayout(this).apply {
            setBackgroundColor(ContextCompat.getColor(this@TestAdActivity, android.R.color.black))
        }
        val adText = TextView(this).apply {
            text = "测试广告"
            textSize = 48f
            setTextColor(ContextCompat.getColor(this@TestAdActivity, android.R.color.white))
            gravity = Gravity.CENTER
            layoutParams = android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
        }
        // The countdown text and the early close button share this top-right row, so one
        // visibility change hides both when the countdown ends.
        topRightContainer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            layoutParams = android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = android.view.Gravity.TOP or android.view.Gravity.END
                topMargin = dpToPx(16)
                marginEnd = dpToPx(16)
            }
        }
        countdownText = TextView(this).apply {
            textSize = 24f
            setTextColor(ContextCompat.getColor(this@TestAdActivity, android.R.color.white))
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        earlyCloseButton = TextView(this).apply {
            text = "✕"
            textSize = 24f
            setTextColor(ContextCompat.getColor(this@TestAdActivity, android.R.color.white))
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = dpToPx(16)
            }
            setOnClickListener {
                if (!isCountdownFinished) {
                    showAbandonRewardDialog()
                }
            }
        }
        // Sits in the same top-right spot as the row. It starts GONE and is shown only after the
        // row is hidden, so the two never appear together.
        closeButton = TextView(this).apply {
            text = "✕"
            textSize = 36f
            setTextColor(ContextCompat.getColor(this@TestAdActivity, android.R.color.white))
            gravity = android.view.Gravity.CENTER
            visibility = View.GONE
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = android.view.Gravity.TOP or android.view.Gravity.END
                topMargin = dpToPx(16)
                marginEnd = dpToPx(16)
            }
            setOnClickListener {
                if (rewardIssued) finish()
            }
        }
        topRightContainer.addView(countdownText)
        topRightContainer.addView(earlyCloseButton)
        layout.addView(adText)
        layout.addView(topRightContainer)
        layout.addView(closeButton)
        setContentView(layout)
        setupFullScreen()
        // Copied into this activity's field, so a later start call that overwrites the shared
        // application field does not change this instance.
        onAdWatched = (application as? MyApplication)?.testAdCallback
        // A saved true means the reward was already paid before recreation, so the UI goes
        // straight to its finished state and the countdown is not restarted, which keeps the
        // callback from running twice. If the activity is recreated during the countdown, the
        // saved value is false and a full 20 seconds start again.
        if (savedInstanceState?.getBoolean(KEY_REWARD_ISSUED) == true) {
            isCountdownFinished = true
            rewardIssued = true
            topRightContainer.visibility = View.GONE
            closeButton.visibility = View.VISIBLE
        } else {
            startCountdown()
        }
    }

    private fun setupFullScreen() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // On API 30 and above, the insets controller call is posted to the decor view's queue,
            // so it runs after onCreate returns instead of during it.
            window.decorView.post {
                window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        }
    }

    /**
     * The result rounds down: with density 2.75, 16 dp gives 44 px, and 3 dp gives 8 px (8.25
     * truncated).
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun startCountdown() {
        countDownTimer = object : CountDownTimer(AD_DURATION_MS, COUNTDOWN_INTERVAL_MS) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds are truncated, so 15400 ms left shows 15.
                countdownText.text = (millisUntilFinished / 1000).toInt().toString()
            }
            override fun onFinish() {
                // The flag is set first, so back presses from now on skip the abandon dialog. The
                // row is hidden before showRewardIssuedDialog shows the close button.
                isCountdownFinished = true
                topRightContainer.visibility = View.GONE
                showRewardIssuedDialog()
            }
        }
        countDownTimer?.start()
    }

    /**
     * Confirming finishes without ever calling the reward callback. Cancel, or tapping outside,
     * only closes the dialog, and the countdown keeps running.
     */
    private fun showAbandonRewardDialog() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.confirm_abandon_reward))
            .setPositiveButton(getString(R.string.confirm)) { _, _ -> finish() }
            .setNegativeButton(getString(R.string.cancel), null)
            .setCancelable(true)
            .show()
    }

    private fun showRewardIssuedDialog() {
        // Shows no dialog. It marks the reward issued, runs the stored callback, and shows the
        // close button. The flag is set before the callback, so any state saved afterwards records
        // it.
        rewardIssued = true
        onAdWatched?.invoke()
        closeButton.visibility = View.VISIBLE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_REWARD_ISSUED, rewardIssued)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a pending onFinish from touching views or paying the reward after the
        // activity is destroyed.
        countDownTimer?.cancel()
        countDownTimer = null
    }

    override fun onBackPressed() {
        // super is never called, so the default back handling never runs. After the countdown
        // ends, back only finishes once the close button is visible.
        if (!isCountdownFinished) {
            showAbandonRewardDialog()
        } else if (rewardIssued && closeButton.visibility == View.VISIBLE) {
            finish()
        }
    }
}
