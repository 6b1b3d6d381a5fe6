/*
 * Shows a full-screen tutorial overlay inside a transparent dialog. The overlay has a colored mask
 * with a hole cut around a target view, an info card with text, an optional image, skip and next
 * buttons, and a pulsing dot over the target. The nested Builder writes settings into one
 * instance, then build() picks the target shape and show() opens the dialog. After the dialog lays
 * the view out, onLayout sizes an off-screen bitmap and posts initViews, which places the card and
 * dot relative to the shape. Each frame is drawn through that bitmap, and dismiss() fades out,
 * closes the dialog and calls the skip or tutorial listener.
 */
package com.veltevio.animator.tutorial

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.Interpolator
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.veltevio.animator.R
import com.veltevio.animator.utils.commonUtils.setGone
import com.veltevio.animator.utils.commonUtils.setVisible

import kotlin.reflect.KMutableProperty1

import org.jetbrains.anko.dip

class TutorialView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Wait before the overlay turns visible once the dialog is shown; Builder.ignoreDelays forces
     * it to 0 in build().
     */
    private var delayMillis = 0L
    private var dialog: Dialog? = null
    /**
     * Gap in pixels between the shape, or the bottom edge when there is no target, and the info
     * card.
     */
    private var infoMargin = 0
    /**
     * When true, a tap inside the focus area also forwards a pressed state and a click to the
     * target view.
     */
    private var isPerformClick = false
    private var maskColor = resources.getColor(R.color.tutorialBackground, null)
    private var skipListener: (() -> Unit)? = null
    private var targetShape: Shape? = null
    private var targetView: ViewTarget? = null
    private var tutorialListener: (() -> Unit)? = null
    /**
     * Used for both the fade-in and the fade-out; at 0 or below, showDialog skips the fade-in.
     */
    private var fadeAnimationDuration: Long = 700
    private var focusType = Focus.ALL
    private var focusGravity = FocusGravity.CENTER
    /**
     * CLEAR mode makes every pixel the shape draws with this paint transparent in the cache
     * bitmap, which cuts the hole in the mask.
     */
    private var eraser = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Off-screen layer that the mask is drawn into; it holds the shared 1x1 stub until the first
     * changed layout gives it a real size.
     */
    private var cacheBitmap: Bitmap
    private var cacheCanvas: Canvas
    private var padding = context.dip(4)
    private val layoutInfo: RelativeLayout
    private var tvInfo: TextView
    private var ivIcon: ImageView
    private val btnSkipTutorial: Button
    private val btnNext: Button
    private val ivImage: ImageView
    private var isDotViewEnabled: Boolean
    private val dotView: View

    init {
        eraser.color = Color.WHITE
        eraser.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        cacheBitmap = bitmapStub
        cacheCanvas = Canvas(cacheBitmap)
        // Inflated without a parent; setInfoLayout attaches it later, once the view's height is
        // known.
        layoutInfo = LayoutInflater.from(context).inflate(R.layout.tutorial_card, null)
                as RelativeLayout
        tvInfo = layoutInfo.findViewById(R.id.tvInfo)
        ivIcon = layoutInfo.findViewById(R.id.ivIcon)
        btnSkipTutorial = layoutInfo.findViewById(R.id.btnSkipTutorial)
        btnNext = layoutInfo.findViewById(R.id.btnNext)
        ivImage = layoutInfo.findViewById(R.id.ivImage)
        dotView = createDotView()
        isDotViewEnabled = true

        // config view
        setWillNotDraw(false)
        // Stays hidden until the delayed runnable in showDialog reveals it; setWillNotDraw(false)
        // above lets this FrameLayout's onDraw run.
        visibility = View.INVISIBLE

        // listeners
        btnSkipTutorial.setOnClickListener{ dismiss(true) }
        btnNext.setOnClickListener { dismiss() }
        // The image slot is shown only after setImage or setGif is called.
        ivImage.setGone()
    }

    /**
     * Fills its bounds with a circle whose diameter equals its width; setDotViewLayout sizes it as
     * a square with the shape's height as its side.
     */
    @SuppressLint("ViewConstructor")
    private fun createDotView(): View {
        return object : View(context) {

            private val paint = Paint().apply {
                color = resources.getColor(R.color.tutorialRipple, null)
            }

            override fun onDraw(canvas: Canvas) {
                canvas.drawCircle(
                        width / 2f,
                        height / 2f,
                        width / 2f,
                        paint
                )
            }
        }
    }

    /**
     * Runs posted after a changed layout, so width and height are final. The shape is recalculated
     * first because both layout steps read its point and height.
     */
    private fun initViews() {
        // recalculate target
        targetShape?.reCalculateAll()

        // config view
        setInfoLayout()
        if (isDotViewEnabled) {
            setDotViewLayout()
        }
    }

    /**
     * The skip button's click calls dismiss(true), so the skip listener is called rather than the
     * tutorial listener.
     */
    private fun makeSkippable(text: Int) {
        btnSkipTutorial.visibility = View.VISIBLE
        btnSkipTutorial.setText(text)
    }

    private fun setDotViewLayout() {
        val shape = targetShape ?: return

        // remove from previous parent
        if (dotView.parent != null) {
            // Detaching first lets this run on every changed layout without adding the same child
            // twice, which addView rejects.
            val parent = dotView.parent as ViewGroup
            parent.removeView(dotView)
        }

        // gen layoutParams
        val layoutParams = LayoutParams(shape.height, shape.height)
        // Centers the square on the shape point: with height 100 at point (300, 500), the margins
        // are 250 and 450.
        layoutParams.leftMargin = shape.point.x - shape.height / 2
        layoutParams.topMargin = shape.point.y - shape.height / 2

        // add dot view
        addView(dotView, layoutParams)

        // animation
        val animationSet = AnimationSet(true).apply {
            addAnimation(ScaleAnimation(
                    0.4f,
                    1f,
                    0.4f,
                    1f,
                    ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f)
            )
            addAnimation(AlphaAnimation(1f, 0f))
            duration = 2000
            // Holds the output at 0 for the first half of each 2 s cycle. The dot shows at 40%
            // scale and full opacity for 1 s, then grows and fades; for example, input 0.75 maps
            // to 0.5.
            interpolator = Interpolator { input -> if (input < 0.5) 0f else (input - 0.5f) * 2f }
        }

        // Repeat is set on each child animation so that both the scale and the fade loop forever.
        animationSet.animations.forEach {
            it.repeatCount = Animation.INFINITE
        }

        dotView.startAnimation(animationSet)
    }

    private fun setInfoLayout() {
        val shape = targetShape
        (layoutInfo.parent as? ViewGroup)?.removeView(layoutInfo)
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        if (shape == null) {
            layoutInfo.gravity = Gravity.BOTTOM
            lp.setMargins(0, 0, 0, infoMargin)
        } else {
            // Targets in the upper half get the card below them. In a 2000 px view with the point
            // at y 600 and shape height 100, the top margin is 650 + infoMargin.
            if (shape.point.y < height / 2) {
                layoutInfo.gravity = Gravity.TOP
                lp.setMargins(0, shape.point.y + shape.height / 2 + infoMargin, 0, 0)
            } else {
                layoutInfo.gravity = Gravity.BOTTOM
                // With the point at y 1500 and height 100 in a 2000 px view, the bottom margin is
                // 2000 - 1550 + 100 + infoMargin, which is 550 + infoMargin.
                lp.setMargins(
                        0,
                        0,
                        0,
                        height - (shape.point.y + shape.height / 2) + shape.height + infoMargin
                )
            }
        }
        layoutInfo.layoutParams = lp
        layoutInfo.postInvalidate()
        addView(layoutInfo)
    }

    /**
     * The dialog's content is this view. A back press goes to dismiss(true), so it counts as a
     * skip, and the dialog cannot be canceled by other means.
     */
    private fun showDialog() {
        dialog = object : Dialog(context, R.style.FullscreenDialog) {
            override fun onBackPressed() {
                this@TutorialView.dismiss(true)
            }
        }.apply {
            setCancelable(false)
            setContentView(this@TutorialView)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
        }
        // Alpha is reset to 0 just before the fade starts, so the view never appears at full
        // opacity before fading in.
        postDelayed({
            visibility = View.VISIBLE
            if (fadeAnimationDuration > 0) {
                alpha = 0f
                animate().alpha(1f).duration = fadeAnimationDuration
            }
        }, delayMillis)
    }

    /**
     * A zero width or height keeps the previous bitmap, because createBitmap rejects zero
     * dimensions.
     */
    private fun updateCacheBitmap() {
        if (width > 0 && height > 0) {
            cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            cacheCanvas = Canvas(cacheBitmap)
        }
    }

    /**
     * cancel is true for the skip button and back press, and false for the next button and for
     * taps on the focus area. The view is hidden, the dialog closed and the listener called only
     * from the fade's end action.
     */
    fun dismiss(cancel: Boolean = false) {
        fun onFinish() {
            visibility = View.GONE
            dialog?.dismiss()
            if (cancel) {
                skipListener?.invoke()
            } else {
                tutorialListener?.invoke()
            }
        }
        animate()
                .alpha(0f)
                .setDuration(fadeAnimationDuration)
                .withEndAction(
                        ::onFinish
                )
    }

    /**
     * Each frame clears the cache, fills it with the mask color and lets the shape erase its area
     * with the eraser. The result is then copied to the screen, so CLEAR only affects the mask
     * layer.
     */
    override fun onDraw(screenCanvas: Canvas) {
        cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        cacheCanvas.drawColor(maskColor)
        targetShape?.draw(cacheCanvas, eraser)
        screenCanvas.drawBitmap(cacheBitmap, 0f, 0f, null)
    }

    /**
     * Unchanged layouts are ignored. On a change, the bitmap is resized and initViews is posted,
     * so the card and dot are placed after this pass rather than during it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!changed) {
            return
        }
        updateCacheBitmap()
        post(::initViews)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        // False whenever no shape exists, which is the case when no target was set.
        val isTouchOnFocus = targetShape != null && targetShape!!.isTouchOnFocus(x, y)
        // Returning true for ACTION_DOWN keeps the rest of the gesture coming here. Touches
        // outside the focus area are consumed and do nothing; only ACTION_UP inside it dismisses.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> if (isTouchOnFocus && isPerformClick) {
                targetView!!.view.isPressed = true
                targetView!!.view.invalidate()
            }
            MotionEvent.ACTION_UP -> {
                if (isTouchOnFocus) {
                    dismiss()
                }
                if (isTouchOnFocus && isPerformClick) {
                    // The target receives the click and a brief pressed-state toggle while the
                    // overlay starts fading out.
                    targetView!!.view.performClick()
                    targetView!!.view.isPressed = true
                    targetView!!.view.invalidate()
                    targetView!!.view.isPressed = false
                    targetView!!.view.invalidate()
                }
            }
            else -> return super.onTouchEvent(event)
        }
        return true
    }

    /**
     * Each setter writes into the single TutorialView created here. The shape choice and the delay
     * override are applied only in build(), so their setters can come in any order before show().
     */
    class Builder(private val activity: Activity) {

        private var isRect = false
        private var ignoreDelays = false
        private val tutorialView = TutorialView(activity)

        /**
         * Without a target there is no focus area to tap, so the next button is shown, and the
         * card gets a 64 dp bottom margin unless one was set. With a target, the shape reads focus
         * type, gravity and padding at this point.
         */
        private fun build(): TutorialView {
            val target = tutorialView.targetView
            if (target == null) {
                tutorialView.btnNext.setVisible()
                if (tutorialView.infoMargin == 0) {
                    tutorialView.infoMargin =
                            tutorialView.context.dip(64)
                }
            }
            if (target != null) {
                tutorialView.targetShape = if (isRect)
                    Rect(target, tutorialView.padding)
                else
                        Circle(
                                target,
                                tutorialView.focusType,
                                tutorialView.focusGravity,
                                tutorialView.padding
                        )
            }
            if (ignoreDelays) {
                tutorialView.delayMillis = 0
            }
            return tutorialView
        }

        /**
         * Writes a property of the wrapped view through its property reference, reaching private
         * fields from this nested class, and returns the builder for chaining.
         */
        private operator fun <T>set(prop: KMutableProperty1<TutorialView, T>, value: T): Builder {
            prop.set(tutorialView, value)
            return this
        }

        fun enableNextButton(text: Int = R.string.tutorial_next): Builder {
            tutorialView.btnNext.setText(text)
            tutorialView.btnNext.setVisible()
            return this
        }

        fun ignoreDelays(ignore: Boolean = true): Builder {
            ignoreDelays = ignore
            return this
        }

        fun makeRect(): Builder {
            isRect = true
            return this
        }

        fun makeSkippable(text: Int): Builder {
            tutorialView.makeSkippable(text)
            return this
        }

        fun performClick(isPerformClick: Boolean): Builder {
            return set(TutorialView::isPerformClick, isPerformClick)
        }

        fun removeDotAnimation() = set(TutorialView::isDotViewEnabled, false)

        fun setDelayMillis(delayMillis: Long): Builder {
            return set(TutorialView::delayMillis, delayMillis)
        }

        fun setFadeDuration(duration: Long): Builder {
            return set(TutorialView::fadeAnimationDuration, duration)
        }

        fun setFocusGravity(gravity: FocusGravity): Builder {
            return set(TutorialView::focusGravity, gravity)
        }

        fun setFocusType(focusType: Focus): Builder {
            return set(TutorialView::focusType, focusType)
        }

        /**
         * Makes the image slot visible, then has Glide load the resource as an animated GIF into
         * it.
         */
        fun setGif(id: Int): Builder {
            tutorialView.ivImage.setVisible()
            Glide.with(tutorialView)
                    .asGif()
                    .load(id)
                    .into(tutorialView.ivImage)
            return this
        }

        fun setImage(id: Int): Builder {
            tutorialView.ivImage.setVisible()
            Glide.with(tutorialView)
                    .load(id)
                    .into(tutorialView.ivImage)
            return this
        }

        fun setInfoMargin(margin: Int): Builder {
            return set(TutorialView::infoMargin, margin)
        }

        fun setInfoText(infoText: Int): Builder {
            tutorialView.tvInfo.setText(infoText)
            return this
        }

        fun setInfoTextSize(textSize: Int): Builder {
            tutorialView.tvInfo.setTextSize(textSize.toFloat())
            return this
        }

        fun setListener(listener: () -> Unit): Builder {
            return set(TutorialView::tutorialListener, listener)
        }

        fun setMaskColor(maskColor: Int): Builder {
            return set(TutorialView::maskColor, maskColor)
        }

        fun setShapePadding(padding: Int): Builder {
            return set(TutorialView::padding, padding)
        }

        fun setSkipListener(listener: () -> Unit): Builder {
            return set(TutorialView::skipListener, listener)
        }

        /**
         * The ViewTarget is created now, but the shape around it is built only in build().
         */
        fun setTarget(view: View): Builder {
            return set(TutorialView::targetView, ViewTarget(view, tutorialView))
        }

        fun setTextColor(textColor: Int): Builder {
            tutorialView.tvInfo.setTextColor(textColor)
            return this
        }

        fun show(): TutorialView {
            val tutorial = build()
            tutorial.showDialog()
            return tutorial
        }
    }

    companion object {
        /**
         * One 1x1 bitmap shared by all instances as the initial cache, so that cacheCanvas can be
         * created in init before any size is known.
         */
        private val bitmapStub = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }
}
