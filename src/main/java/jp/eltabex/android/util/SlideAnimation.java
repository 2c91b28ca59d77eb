/*
 * Runs Android view transitions and a shake effect. animateTransition adds the incoming views to a
 * parent and slides or fades them in while moving the outgoing views out, choosing each view's
 * motion from an int type code. When the set ends or is canceled, it removes the outgoing views,
 * calls the onPrepare hook and clears the view arrays. playAnimations plays whatever animators a
 * subclass adds in collectAnimators. slide chains four animator sets that share the instance's
 * view, duration and offset fields.
 */
package jp.eltabex.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.ViewUtils;

public class SlideAnimation {

    // params
    protected View[]    views = null;                   // views that appear
    protected View[]    extraViews = null;              // views that disappear
    /**
     * viewTypes[i] is the type code for views[i], so each types array must be at least as long as
     * its views array.
     */
    protected int[]     viewTypes = null;
    protected int[]     extraTypes = null;

    //----------------------------------------------------------------
    // implementation

    View currentView = null;
    int     duration = 100;
    int     offset = 20;

    /**
     * AnimatorSet.setDuration applies aDuration to every child animator, overriding any
     * per-animator duration that addFloatAnimator set.
     */
    public static void playAnimations(
            final long aDuration,
            final SlideAnimation aAnimation)
    {
        List<Animator> animatorList = new ArrayList<Animator>();
        aAnimation.collectAnimators(animatorList);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setStartDelay(0);
        animatorSet.setDuration(aDuration);
        // finish runs on both end and cancel, so the hook runs and the arrays are cleared however
        // the set stops.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            private void finish()
            {
                if (aAnimation != null) {
                    aAnimation.onPrepare();
                    aAnimation.clearViews();
                }
            }
            @Override
            public final void onAnimationCancel(Animator animator) {
                finish();
            }
            @Override
            public final void onAnimationEnd(Animator animator) {
                finish();
            }
        });
        animatorSet.playTogether(animatorList);
        animatorSet.start();
    }

    /**
     * This hook is empty here. It runs after a transition or playAnimations finishes and before
     * clearViews, so an override can still read the view arrays.
     */
    public void onPrepare()
    {
    }

    /**
     * aAnimation must be non-null, because its fields are set before anything else. aViewTypes and
     * aExtraTypes are indexed in parallel with their view arrays.
     */
    public static void animateTransition(
            ViewGroup         aParentView,
            final View        aTargetView,
            Point             aTranslate,
            boolean           aAnimationFlag,
            long              aDuration,
            View[]            aViews,
            int[]             aViewTypes,
            View[]            aExtraViews,
            int[]             aExtraTypes,
            final SlideAnimation aAnimation)
    {
        List<Animator> animatorList = new ArrayList<Animator>();
        aAnimation.views      = aViews;
        aAnimation.viewTypes  = aViewTypes;
        aAnimation.extraViews = aExtraViews;
        aAnimation.extraTypes = aExtraTypes;

        if (aAnimationFlag) {
            if (aViews != null) {
                for (int i = 0; i < aViews.length; i++) {
                    View view = aViews[i];
                    if (view == null) {
                        continue;
                    }

                    // An incoming view is appended when there is no target view and is otherwise
                    // inserted right after the target.
                    if (aTargetView == null) {
                        ViewUtils.addViewSafely(aParentView, view);
                    } else {
                        ViewUtils.insertViewAfter(aParentView, view, aTargetView);
                    }

                    ObjectAnimator objectAnimator;
                    // Start offsets for incoming views: 1 starts from above the parent's top edge
                    // (its top plus its height up), 3 and 4 start at minus or plus aTranslate.x, 5
                    // and 6 start one of its own widths left or right, and 2 fades. Any other code
                    // slides vertically from aTranslate.y minus its top; for example, top 200 with
                    // y 600 starts 400 px below.
                    switch (aViewTypes[i]) {
                    case 1:
                        objectAnimator = ObjectAnimator.ofFloat(view, "translationY",
                                (-1 * (view.getTop() + ViewUtils.getEffectiveHeight(view))), 0);
                        break;
                    case 3:
                        objectAnimator = ObjectAnimator.ofFloat(view, "translationX",
                                -aTranslate.x, 0);
                        break;
                    case 4:
                        objectAnimator = ObjectAnimator.ofFloat(view, "translationX",
                                aTranslate.x, 0);
                        break;
                    case 5:
                        objectAnimator = ObjectAnimator.ofFloat(view, "translationX",
                                -ViewUtils.getEffectiveWidth(view), 0);
                        break;
                    case 6:
                        objectAnimator = ObjectAnimator.ofFloat(view, "translationX",
                                ViewUtils.getEffectiveWidth(view), 0);
                        break;
                    case 2:
                        // With a single target value, the fade starts from whatever alpha the view
                        // already has.
                        objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 1);
                        break;
                    default:
                        objectAnimator = ObjectAnimator.ofFloat(view, "translationY",
                                aTranslate.y-view.getTop(), 0);
                        break;
                    }
                    animatorList.add(objectAnimator);
                }
            }

            // Outgoing views are animated where they already are; this branch does not add them to
            // the parent.
            if (aExtraViews != null) {
                for (int i = 0; i < aExtraViews.length; i++) {
                    View view = aExtraViews[i];
                    if (view == null) {
                        continue;
                    }
                    ObjectAnimator objectAnimator;
                    // Each code moves the view from its current translation to the offset the same
                    // code uses as the start for incoming views, and code 2 fades it to 0.
                    switch (aExtraTypes[i]) {
                    case 1:
                        objectAnimator = ObjectAnimator.ofFloat(view, "translationY",
                                view.getTranslationY(), (float)-1*(view.getTop()+ViewUtils.getEffectiveHeight(view)));
                        break;
                    case 3:
                        objectAnimator = ObjectAnimator.ofFloat(view, "translationX",
                                view.getTranslationX(), -aTranslate.x);
                        break;
                    case 4:
                        objectAnimator = ObjectAnimator.ofFloat(view, "translationX",
                                view.getTranslationX(), aTranslate.x);
                        break;
                    case 5:
                        objectAnimator = ObjectAnimator.ofFloat(view, "translationX",
                                view.getTranslationX(), -ViewUtils.getEffectiveWidth(view));
                        break;
                    case 6:
                        objectAnimator = ObjectAnimator.ofFloat(view, "translationX",
                                view.getTranslationX(), ViewUtils.getEffectiveWidth(view));
                        break;
                    case 2:
                        objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0);
                        break;
                    default:
                    {
                        // The end value subtracts the current translationY; for example, top 200,
                        // y 600 and prev 50 end at 350.
                        float prev = view.getTranslationY();
                        objectAnimator = ObjectAnimator.ofFloat(view, "translationY",
                                prev, aTranslate.y-view.getTop()-prev);
                    }
                        break;
                    }
                    animatorList.add(objectAnimator);
                }
            }

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(aDuration);
            // On end or cancel, this removes the outgoing views, runs the hook and clears the
            // arrays.
            animatorSet.addListener(new AnimatorListenerAdapter() {
                private void finish()
                {
                    if (aAnimation != null) {
                        if (aAnimation.extraViews != null) {
                            for (View view : aAnimation.extraViews) {
                                ViewUtils.removeFromParent(view);
                            }
                        }
                        aAnimation.onPrepare();
                        aAnimation.clearViews();
                    }
                }
                @Override
                public final void onAnimationCancel(Animator animator) {
                    finish();
                }
                @Override
                public final void onAnimationEnd(Animator animator) {
                    finish();
                }
            });
            animatorSet.playTogether(animatorList);
            animatorSet.start();
        } else {
            if (aViews != null) {
                for (int i = 0; i < aViews.length; i++) {
                    View view = aViews[i];
                    if (view != null) {
                        ViewUtils.insertViewAfter(aParentView, view, aTargetView);
                        if (aViewTypes[i] == 2) {
                            view.setAlpha(1);
                        }
                        view.setTranslationX(0);
                        view.setTranslationY(0);
                    }
                }
            }
            if (aExtraViews != null) {
                for (int i = 0; i < aExtraViews.length; i++) {
                    View view = aExtraViews[i];
                    if (view != null) {
                        ViewUtils.insertViewAfter(aParentView, view, aTargetView);
                        if (aExtraTypes[i] == 2) {
                            view.setAlpha(0);
                        }
                    }
                }
            }
            if (aAnimation.extraViews != null) {
                for (View view : aAnimation.extraViews) {
                    ViewUtils.removeFromParent(view);
                }
            }
            aAnimation.onPrepare();
            aAnimation.clearViews();
        }
    }

    /**
     * A null target adds nothing. The duration set here is overridden when the list is played
     * through playAnimations.
     */
    public static void addFloatAnimator(
            List<Animator> aList,
            Object aTarget,
            String aPropertyName,
            float aStart,
            float aStop,
            int aDuration)
    {
        if (aTarget == null) {
            return;
        }
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(aTarget, aPropertyName, aStart, aStop);
        objectAnimator.setDuration(aDuration);
        aList.add(objectAnimator);
    }

    /**
     * This subclass hook is empty here, so playAnimations on the base class has no animators to
     * play.
     */
    public void collectAnimators(List<Animator> aList) {
    }

    /**
     * Dropping the array references keeps finished views from being retained by this object.
     */
    protected final void clearViews() {
        views = null;
        extraViews = null;
        viewTypes = null;
        extraTypes = null;
    }

    /**
     * Shakes the view in four chained stages, each started from the previous stage's
     * onAnimationEnd: out to -offset, back to +offset/2, across to -offset/4, then home to 0. With
     * aDuration 100 and aOffset 20, the stages run 100, 150, 150 and 150 ms to -20, +10, -5 and 0,
     * each value passed through AppConfig.dpToPx.
     */
    public final void slide(View aView, int aDuration, int aOffset)
    {
        if (aView == null) {
            return;
        }

        // These fields are stored before the chain starts, because each stage's listener reads
        // them later.
        currentView = aView;
        duration = aDuration;
        offset = aOffset;

        List<Animator> animatorList = new ArrayList<>();

        if (currentView != null) {
            animatorList.add(ObjectAnimator.ofFloat(currentView, "translationX",
                    0, -AppConfig.dpToPx(offset)));
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                // Cancel resets the translation and clears currentView. A canceled Animator also
                // reports onAnimationEnd, so the next stage then runs with no view and adds no
                // animator; every later stage does the same.
                if (currentView != null) {
                    currentView.setTranslationX(0);
                    currentView = null;
                }
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                List<Animator> animatorList = new ArrayList<>();

                // duration grows only here, so stages 2 to 4 all run for the same length. offset
                // is an int, so halving truncates: 30 becomes 15 and then 7.
                duration += 50;
                offset *= 0.5f;
                if (currentView != null) {
                    // The single-value ofFloat starts from the current translationX, which is
                    // where stage 1 left the view.
                    animatorList.add(ObjectAnimator.ofFloat(currentView, "translationX",
                            AppConfig.dpToPx(offset)));
                }
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(duration);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animator) {
                        if (currentView != null) {
                            currentView.setTranslationX(0);
                            currentView = null;
                        }
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        List<Animator> animatorList = new ArrayList<>();

                        // start is taken before halving, so stage 3 begins at the point where
                        // stage 2 ended.
                        int start = AppConfig.dpToPx(offset);
                        offset *= 0.5f;
                        if (currentView != null) {
                            animatorList.add(ObjectAnimator.ofFloat(currentView, "translationX",
                                    start, -AppConfig.dpToPx(offset)));
                        }
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.setDuration(duration);
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationCancel(Animator animator) {
                                if (currentView != null) {
                                    currentView.setTranslationX(0);
                                    currentView = null;
                                }
                            }
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                List<Animator> animatorList = new ArrayList<>();
                                if (currentView != null) {
                                    animatorList.add(ObjectAnimator.ofFloat(currentView, "translationX",
                                            AppConfig.dpToPx(0)));
                                }
                                AnimatorSet animatorSet = new AnimatorSet();
                                animatorSet.setDuration(duration);
                                animatorSet.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                        if (currentView != null) {
                                            currentView.setTranslationX(0);
                                            currentView = null;
                                        }
                                    }
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        // The last stage sets the translation to exactly 0 and
                                        // releases the view.
                                        if (currentView != null) {
                                            currentView.setTranslationX(0);
                                            currentView = null;
                                        }
                                    }
                                });
                                animatorSet.playTogether(animatorList);
                                animatorSet.start();
                            }
                        });
                        animatorSet.playTogether(animatorList);
                        animatorSet.start();
                    }
                });
                animatorSet.playTogether(animatorList);
                animatorSet.start();
            }
        });
        animatorSet.playTogether(animatorList);
        animatorSet.start();
    }
}
