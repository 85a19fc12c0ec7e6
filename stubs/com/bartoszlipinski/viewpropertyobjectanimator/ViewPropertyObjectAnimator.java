/*
 * Animates one weakly held view from its translation and layout size, read at start(), to the
 * values set on the builder, in a single ValueAnimator running 0 to 1 over the duration (300 ms
 * unless set); properties never set are left alone, the added listeners go onto that animator, and
 * a view already collected makes start() do nothing.
 */
package com.bartoszlipinski.viewpropertyobjectanimator;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the animator library com.bartoszlipinski:viewpropertyobjectanimator (not served by
 * the registry here): with the members the image browser's animation calls, it moves a view's
 * translation and resizes its layout from their values at start() to the given ones, in one run.
 */
public class ViewPropertyObjectAnimator {
    private final WeakReference<View> view;
    private long duration = 300;
    private Float translationX, translationY;
    private Integer width, height;
    private final List<Animator.AnimatorListener> listeners = new ArrayList<>();
    private final List<ValueAnimator.AnimatorUpdateListener> updateListeners = new ArrayList<>();

    private ViewPropertyObjectAnimator(View view) {
        this.view = new WeakReference<>(view);
    }

    public static ViewPropertyObjectAnimator animate(View view) {
        return new ViewPropertyObjectAnimator(view);
    }

    public ViewPropertyObjectAnimator setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewPropertyObjectAnimator addListener(Animator.AnimatorListener listener) {
        listeners.add(listener);
        return this;
    }

    public ViewPropertyObjectAnimator addUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        updateListeners.add(listener);
        return this;
    }

    public ViewPropertyObjectAnimator translationX(float value) {
        translationX = value;
        return this;
    }

    public ViewPropertyObjectAnimator translationY(float value) {
        translationY = value;
        return this;
    }

    public ViewPropertyObjectAnimator width(int value) {
        width = value;
        return this;
    }

    public ViewPropertyObjectAnimator height(int value) {
        height = value;
        return this;
    }

    public void start() {
        View v = view.get();
        if (v == null) {
            return;
        }
        float fromX = v.getTranslationX(), fromY = v.getTranslationY();
        ViewGroup.LayoutParams params = v.getLayoutParams();
        int fromWidth = params != null && params.width >= 0 ? params.width : v.getWidth();
        int fromHeight = params != null && params.height >= 0 ? params.height : v.getHeight();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        animator.addUpdateListener(a -> {
            float f = a.getAnimatedFraction();
            if (translationX != null) v.setTranslationX(fromX + (translationX - fromX) * f);
            if (translationY != null) v.setTranslationY(fromY + (translationY - fromY) * f);
            if ((width != null || height != null) && v.getLayoutParams() != null) {
                if (width != null) v.getLayoutParams().width = (int) (fromWidth + (width - fromWidth) * f);
                if (height != null) v.getLayoutParams().height = (int) (fromHeight + (height - fromHeight) * f);
                v.requestLayout();
            }
            for (ValueAnimator.AnimatorUpdateListener l : updateListeners) l.onAnimationUpdate(a);
        });
        for (Animator.AnimatorListener l : listeners) animator.addListener(l);
        animator.start();
    }
}
