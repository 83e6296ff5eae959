/*
 * Draws an indeterminate spinner: a stroked arc in bounds. rotationAnimator turns the arc
 * endlessly, while sweepAnimator and shrinkAnimator take turns growing it from minSweepAngle to
 * maxSweepAngle and shrinking it back. Each phase switch advances baseRotation, so the arc
 * continues without jumping. Animation starts when the view reports VISIBLE and stops when it is
 * hidden or detached. fadeOutAnimator lowers endRatio, which shortens the drawn arc.
 */
package com.talnero.paysdk.base.widget.circularprogress;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.talnero.paysdk.R;

public class SPCircularProgressView extends View {

    /**
     * Interpolator used by fade-out animator.
     */
    private static final Interpolator fadeInterpolator = new LinearInterpolator();
    /**
     * RectF used to draw arc drawable in.
     */
    private RectF bounds;
    /**
     * Animator used to rotate the view.
     */
    private ValueAnimator rotationAnimator;
    /**
     * Animator used to change sweep angle of the drawable.
     */
    private ValueAnimator sweepAnimator;
    /**
     * Animator used to shrink the arc at the end of an animation cycle
     */
    private ValueAnimator shrinkAnimator;
    /**
     * Animator used to fade out the drawable.
     */
    private ValueAnimator fadeOutAnimator;
    /**
     * Size of the view.
     */
    private int viewSize = 0;

    /**
     * Stroke width of the arc.
     */
    private float strokeWidth;
    /**
     * Color of the arc.
     */
    private int color;

    /**
     * Interpolator for the rotation animator.
     */
    private Interpolator rotationInterpolator;

    /**
     * Interpolator for the sweep and shrink animator.
     */
    private Interpolator sweepInterpolator;

    /**
     * Indicates if the sweep is currently extending, or retracting.
     */
    private boolean extending;

    /**
     * Minimum angle the sweep reaches.
     */
    private int minSweepAngle;

    /**
     * Maximum angle the sweep reaches.
     */
    private int maxSweepAngle;

    /**
     * Indicates the base rotation of the current sweep.
     */
    private float baseRotation = 0f;

    /**
     * Paint user to draw drawable.
     */
    private Paint paint;

    /**
     * Current angle of the sweep.
     */
    private float sweepAngle;

    /**
     * Current rotation angle of the drawable.
     */
    private float currentRotation = 0f;

    /**
     * Ratio of the arc that is still drawn.
     */
    private float endRatio = 1f;

    /**
     * Speed of the animation.
     */
    private float sweepSpeed;

    /**
     * Speed of the rotation.
     */
    private float rotationSpeed;

    /**
     * State of the view visibility. Uses integer values from {@link View#getVisibility()}.
     * Using this value we can check if view went from visible to invisible and keep track
     * of view's state independent of {@link #getVisibility()} being inherited to subviews.
     */
    private int visibilityState = View.INVISIBLE;

    /**
     * Set on start; makes the first sweep grow from zero instead of the minimum angle.
     */
    private boolean shrinking;


    public SPCircularProgressView(Context context) {
        super(context);
        init(null, 0);
    }

    public SPCircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SPCircularProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * readAttributes runs first: it sets color and strokeWidth, which updatePaint needs, and
     * builds the animators before any visibility callback can start them.
     */
    protected void init(AttributeSet attrs, int defStyle) {
        readAttributes(attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        updatePaint();
        bounds = new RectF();
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.SPCircularProgressView, defStyle, 0);

        Resources resources = getResources();

        // Each attribute falls back to a resource default. The speed defaults are string resources
        // parsed as floats.
        strokeWidth = (a.getDimension(R.styleable.SPCircularProgressView_cpv_stroke_width,
                resources.getDimension(R.dimen.cpv_default_stroke_width)));
        sweepSpeed = a.getFloat(R.styleable.SPCircularProgressView_cpv_sweep_speed,
                Float.parseFloat(resources.getString(R.string.cpv_default_sweep_speed)));
        rotationSpeed = a.getFloat(R.styleable.SPCircularProgressView_cpv_rotation_speed,
                Float.parseFloat(resources.getString(R.string.cpv_default_rotation_speed)));
        // Defaults to 0, a fully transparent color, unless the attribute or setColor sets one.
        color = a.getColor(R.styleable.SPCircularProgressView_cpv_color, 0);
        minSweepAngle = a.getInteger(R.styleable.SPCircularProgressView_cpv_min_sweep_angle,
                resources.getInteger(R.integer.cpv_default_min_sweep_angle));
        maxSweepAngle = a.getInteger(R.styleable.SPCircularProgressView_cpv_max_sweep_angle,
                resources.getInteger(R.integer.cpv_default_max_sweep_angle));
        rotationInterpolator = new LinearInterpolator();
        sweepInterpolator = new SweepInterpolator();

        a.recycle();

        // Durations and the shrink range are fixed here from the speeds and angles read above.
        initAnimators();
    }

    /**
     * Makes the content square using the smaller side. For example, 100x60 measured with 10px
     * padding on every side gives content 80x40, viewSize 40, and a measured size of 60x60.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        int width = getMeasuredWidth() - horizontalPadding;
        int height = getMeasuredHeight() - verticalPadding;

        viewSize = (width < height) ? width : height;

        setMeasuredDimension(viewSize + horizontalPadding,
                viewSize + verticalPadding);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Unlike onMeasure, this takes viewSize from the full size including padding. updateBounds
        // then subtracts the padding.
        viewSize = (w < h) ? w : h;
        updateBounds();
    }

    /**
     * Insets the arc by one full stroke width from the padded edges. For example, viewSize 60,
     * padding 10 and stroke 4 give left 14 and right 46.
     */
    private void updateBounds() {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        float boundsLeft = (float) paddingLeft + strokeWidth;
        float boundsTop = (float) paddingTop + strokeWidth;
        float boundsRight = (float) viewSize - paddingLeft - strokeWidth;
        float boundsBottom = (float) viewSize - paddingTop - strokeWidth;

        bounds.set(boundsLeft, boundsTop, boundsRight, boundsBottom);
    }

    private void updatePaint() {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // BUTT caps end the stroke exactly at the arc's angles.
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The arc's start angle follows the rotation, offset back by the accumulated base.
        float startAngle = currentRotation - baseRotation;
        float sweepAngle = this.sweepAngle;

        // While retracting, the start shifts by 360 minus the sweep, so the end (start plus sweep)
        // stays fixed and the tail moves. For example, sweep 200 shifts the start by 160, and the
        // end lands 360 degrees on, at the same point.
        if (!extending) {
            startAngle = startAngle + (360 - sweepAngle);
        }

        // Handle the wrapping of start and sweep angles.
        startAngle = startAngle % 360;

        // Draw the arc.
        if (endRatio < 1f) {
            // Shortens the arc by endRatio. For example, sweep 200 with ratio 0.5 gives endSweep
            // 100 and delta 100; the start advances by 200 in total, and a 100-degree arc is
            // drawn.
            float endSweep = sweepAngle * endRatio;
            float delta = sweepAngle - endSweep;

            startAngle += delta;
            startAngle %= 360;

            startAngle += delta;
            startAngle %= 360;

            sweepAngle = endSweep;
        }
        // useCenter is false, so only the stroked arc is drawn and no wedge.
        canvas.drawArc(bounds, startAngle, sweepAngle, false, paint);
    }

    public int getStrokeWidth() {
        return (int) strokeWidth;
    }

    /**
     * Bounds are recomputed too, because the inset depends on the stroke width.
     */
    public void setStrokeWidth(int width) {
        this.strokeWidth = (float) width;

        updatePaint();
        updateBounds();
        invalidate();
    }

    public int getColor() {
        return color;
    }

    /**
     * Only the paint changes, since the bounds do not depend on color.
     */
    public void setColor(int color) {
        this.color = color;

        updatePaint();
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Tracking the last state keeps a repeated VISIBLE report from restarting the animation.
        // Both INVISIBLE and GONE stop it.
        if (visibilityState != visibility) {
            visibilityState = visibility;
            if (visibility == VISIBLE) {
                startAnimation();
            } else {
                stopAnimation();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops with the window; attaching again reports the visibility, which starts it anew.
        visibilityState = View.INVISIBLE;
        stopAnimation();
    }

    /**
     * Starts the progress animation.
     */
    public void startAnimation() {
        // Cancelled first so its updates cannot lower endRatio after the reset below.
        fadeOutAnimator.cancel();

        // Must precede sweepAnimator.start so the first sweep update already uses the
        // grow-from-zero path.
        resetForStart();

        rotationAnimator.start();
        // Only these two start here. Each sweep end starts the shrink, and each shrink end
        // restarts the sweep.
        sweepAnimator.start();
    }

    /**
     * Stops the progress animation.
     */
    public void stopAnimation() {
        // Field values such as baseRotation and sweepAngle are kept, so a later start continues
        // from the current base.
        cancelAnimations();
    }

    /**
     * Resets the state for a new animation run.
     */
    private void resetForStart() {
        shrinking = true;

        endRatio = 1f;
    }

    /**
     * Cancels all the animations.
     */
    private void cancelAnimations() {
        rotationAnimator.cancel();
        sweepAnimator.cancel();
        shrinkAnimator.cancel();
        fadeOutAnimator.cancel();
    }


    /**
     * Begins the animation of extending the sweep angle.
     */
    private void beginExtend() {
        extending = true;

        // Keeps the start angle steady when switching from retracting to extending. Before the
        // switch, start = r - b + 360 - min; after it, start = r - (b + min), which is the same
        // angle mod 360.
        baseRotation += minSweepAngle;
    }

    /**
     * Begins the animation of retracting the sweep angle.
     */
    private void beginRetract() {
        extending = false;

        // Keeps the start angle steady when switching from extending to retracting. Before the
        // switch, start = r - b; after it, start = r - (b + 360 - max) + 360 - max, which equals r
        // - b.
        baseRotation += 360 - maxSweepAngle;
    }

    /**
     * Each animator update comes through a setter like this one, which invalidates so the next
     * frame redraws.
     */
    private void setCurrentRotationAngle(float rotationAngle) {
        currentRotation = rotationAngle;
        invalidate();
    }

    private void setCurrentSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }


    /**
     * Sets the ratio of the arc which it should stop being drawn after.
     */
    private void setEndRatio(float ratio) {
        endRatio = ratio;
        invalidate();
    }

    /**
     * Initialize animators for the custom view.
     */
    private void initAnimators() {

        // Rotation animation.
        rotationAnimator = ValueAnimator.ofFloat(0, 360);
        rotationAnimator.setInterpolator(rotationInterpolator);
        // One full turn takes 2000 / rotationSpeed ms, so a speed of 2 gives 1000 ms.
        rotationAnimator.setDuration((long) (2000 / rotationSpeed));
        rotationAnimator
                .addUpdateListener(
                        new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float rotationAngle = (Float) animation.getAnimatedValue();
                                setCurrentRotationAngle(rotationAngle);
                            }
                        });
        // RESTART wraps from 360 to 0, which is the same angle, so the rotation appears
        // continuous.
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);

        // Sweep animation.
        sweepAnimator = ValueAnimator.ofFloat(0f, 1f);
        sweepAnimator.setInterpolator(sweepInterpolator);
        // Each grow or shrink phase lasts 600 / sweepSpeed ms.
        sweepAnimator.setDuration((long) (600.0f / sweepSpeed));
        sweepAnimator
                .addUpdateListener(
                        new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float progress = (Float) animation.getAnimatedValue();
                                final float sweepAngle;
                                // The first sweep after a start grows from 0, and later sweeps
                                // grow from min. For example, with min 20, max 300 and progress
                                // 0.5, the first sweep is at 150 and later ones at 160.
                                if (shrinking) {
                                    sweepAngle = maxSweepAngle * progress;
                                } else {
                                    sweepAngle = minSweepAngle + ((maxSweepAngle - minSweepAngle) * progress);
                                }
                                setCurrentSweepAngle(sweepAngle);
                            }
                        });
        sweepAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Each sweep run draws in extending mode, including the first run after
                // startAnimation, which skips beginExtend.
                extending = true;
            }

            @Override
            protected void onAnimationCompleted(Animator animation) {
                // Android's cancel() also ends the animator, which calls this hook. isActive is
                // false after a cancel, so a stopped cycle does not start its next phase.
                if (!isActive()) {
                    return;
                }
                // From here on sweeps start at min, matching the value the shrink ends on.
                shrinking = false;
                beginRetract();
                shrinkAnimator.start();
            }
        });

        // The animated values here are the sweep angles themselves, from max down to min.
        shrinkAnimator = ValueAnimator.ofFloat(maxSweepAngle, minSweepAngle);
        shrinkAnimator.setInterpolator(sweepInterpolator);
        shrinkAnimator.setDuration((long) (600.0f / sweepSpeed));
        shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float sweepAngle = (Float) animation.getAnimatedValue();
                setCurrentSweepAngle(sweepAngle);
            }
        });
        shrinkAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            protected void onAnimationCompleted(Animator animation) {
                if (!isActive()) {
                    return;
                }
                beginExtend();
                sweepAnimator.start();
            }
        });

        // Fade out animator.
        fadeOutAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        fadeOutAnimator.setInterpolator(fadeInterpolator);
        fadeOutAnimator.setDuration(200);
        fadeOutAnimator
                .addUpdateListener(
                        new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // The fraction runs from 0 to 1 over 200 ms, so endRatio falls
                                // from 1 to 0.
                                float progress = animation.getAnimatedFraction();
                                setEndRatio(1f - progress);
                            }
                        });
    }

    /**
     * Tracks whether its animator is running and whether it was cancelled. One instance serves
     * every run of the same animator.
     */
    private static class SimpleAnimatorListener implements Animator.AnimatorListener {

        private boolean running = false;
        private boolean cancelled = false;

        @CallSuper
        @Override
        public void onAnimationStart(Animator animator) {
            // Cleared on every start because the listener is reused after earlier cancels.
            cancelled = false;
            running = true;
        }

        @Override
        public final void onAnimationEnd(Animator animator) {
            // The hook runs before running is cleared, so isActive inside it is true only when the
            // run ended without a cancel.
            onAnimationCompleted(animator);
            running = false;
        }

        protected void onAnimationCompleted(Animator animation) {
        }

        @CallSuper
        @Override
        public void onAnimationCancel(Animator animator) {
            cancelled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        public boolean isActive() {
            return running && !cancelled;
        }
    }

}
