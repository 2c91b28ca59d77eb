/*
 * Slides the activity's container and effect view together along the x axis, from 0 to the given
 * offset with a duration argument of 300. Before the animators are built, onPrepare restores the
 * main panels.
 */
package jp.eltabex.android.bokashimaru;

import android.animation.Animator;

import java.util.List;

import jp.eltabex.android.util.SlideAnimation;

final class PanelSlideAnimation extends SlideAnimation {

    private final MainActivity activity;
    private final float offset;

    PanelSlideAnimation(MainActivity activity, float offset) {
        this.activity = activity;
        this.offset = offset;
    }

    @Override
    public final void onPrepare() {
        MainActivity.restoreMainPanels(this.activity);
    }

    @Override
    public final void collectAnimators(List<Animator> animators) {
        // Both views get identical start, end and duration values, so they move as one block.
        addFloatAnimator(animators, this.activity.container, "translationX", 0, this.offset, 300);
        addFloatAnimator(animators, this.activity.effectView, "translationX", 0, this.offset, 300);
    }

}
