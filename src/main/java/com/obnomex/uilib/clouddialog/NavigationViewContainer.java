/*
 * Keeps a stack of ViewController objects inside a ViewAnimator and chooses push or pop animations
 * for moving between their views. updateAnimations sets the in and out animations. The listeners
 * attached in loadAnimations run when a push-in or pop-out animation ends: they tell the top
 * controller it is shown, then hide the controller it covered or hide and destroy the one removed.
 * On a configuration change, animation is switched off, the views of controllers that ask for it
 * are swapped in place, and the last child is displayed.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import java.lang.ref.WeakReference;
import java.util.Stack;

import pay.res.AnimIds;

public class NavigationViewContainer extends ViewAnimator {

    /**
     * Which animation set updateAnimations picks; NoAnimation clears both the in and out
     * animations.
     */
    enum AnimationType {
        NoAnimation,
        PushAnimation,
        PopAnimation
    }

    private Animation pushInAnimation;
    private Animation popInAnimation;
    private Animation pushOutAnimation;
    private Animation popOutAnimation;

    /**
     * Navigation stack: the top is the current controller, and the entry beneath it is the one a
     * push covers.
     */
    private Stack<ViewController> viewControllers = new Stack<ViewController>();

    /**
     * Controller taken off the stack whose cleanup waits until the pop-out animation ends;
     * popListener resets it to null.
     */
    private ViewController removedController = null;

    /**
     * Held through a WeakReference, so storing it does not keep the listener alive.
     */
    private WeakReference<NavigationListener> listener = null;
    public NavigationViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAnimations(context);
    }

    /**
     * animated false forces NoAnimation; otherwise on_top picks push and false picks pop.
     * can_undo_top gates the in animation and can_undo_above gates the out animation, and a false
     * flag sets that side to null. Example: (true, false, true, false) gives popInAnimation in and
     * no out animation.
     */
    private void updateAnimations(boolean animated, boolean on_top, boolean can_undo_top, boolean can_undo_above) {
        AnimationType animation_type = AnimationType.NoAnimation;

        if (animated == false) {
            animation_type = AnimationType.NoAnimation;
        } else if (on_top) {
            animation_type = AnimationType.PushAnimation;
        } else {
            animation_type = AnimationType.PopAnimation;
        }

        if (animation_type != AnimationType.NoAnimation) {
            if (animation_type == AnimationType.PushAnimation) {
                if (can_undo_top) {
                    this.setInAnimation(pushInAnimation);
                } else {
                    this.setInAnimation(null);
                }
                if (can_undo_above) {
                    this.setOutAnimation(pushOutAnimation);
                } else {
                   this.setOutAnimation(null);
                }
            } else {
                if (can_undo_top) {
                    this.setInAnimation(popInAnimation);
                } else {
                    this.setInAnimation(null);
                }
                if (can_undo_above) {
                    this.setOutAnimation(popOutAnimation);
                } else {
                    this.setOutAnimation(null);
                }
            }
        } else {
            this.setInAnimation(null);
            this.setOutAnimation(null);
        }

    }

    private void loadAnimations(Context context) {
        popInAnimation = AnimationUtils.loadAnimation(context, AnimIds.popInAnimation);
        popOutAnimation = AnimationUtils.loadAnimation(context, AnimIds.popOutAnimation);
        pushInAnimation = AnimationUtils.loadAnimation(context, AnimIds.pushInAnimation);
        pushOutAnimation = AnimationUtils.loadAnimation(context, AnimIds.pushOutAnimation);
        // Only push-in and pop-out carry listeners, so the follow-up work runs when the entering
        // view of a push, or the leaving view of a pop, finishes animating.
        pushInAnimation.setAnimationListener(pushListener);
        popOutAnimation.setAnimationListener(popListener);
        // Only children that are not GONE are measured, so hidden controller views do not size the
        // container.
        this.setMeasureAllChildren(false);
    }
    /** Listeners **/
    Animation.AnimationListener pushListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation paramAnimation) {

        }
        @Override
        public void onAnimationRepeat(Animation paramAnimation) {

        }
        @Override
        public void onAnimationEnd(Animation paramAnimation) {

            if (viewControllers.size() > 0) {
                viewControllers.peek().onShown();
            }
            // With three controllers, index 2 gets onShown and index 1, the one just covered, is
            // hidden.
            if (viewControllers.size() > 1) {
                viewControllers.get(viewControllers.size() - 2).hide();
            }

        }

    };

    Animation.AnimationListener popListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation paramAnimation) {

        }
        @Override
        public void onAnimationRepeat(Animation paramAnimation) {

        }
        @Override
        public void onAnimationEnd(Animation paramAnimation) {
            if (viewControllers.size() > 0) {
                viewControllers.peek().onShown();
            }

            // The removed controller is hidden and destroyed only after its view has finished
            // animating out.
            if (removedController != null) {
                removedController.hide();
                removedController.onDestroy();
            }
            removedController = null;
            System.gc();

        }
    };

    /**
     * Stack.peek throws EmptyStackException when the stack is empty.
     */
    public ViewController getCurrentViewController() {
        return getViewControllers().peek();
    }
    /**
     * Returns the live stack, so changes made through it alter this container's navigation state.
     */
    public Stack<ViewController> getViewControllers( ) {
        return viewControllers;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // animated is false, so the swaps below and the final setDisplayedChild run without
        // animation.
        this.updateAnimations(false, true, true, true);
        for (int i = 0; i < viewControllers.size(); i++) {
            View view = viewControllers.get(i).getView();
            // The old view is read before shouldRecreate, and getView is called again for the
            // replacement, so whatever getView returns now is inserted at the same child index c.
            if (viewControllers.get(i).shouldRecreate(newConfig) == true) {
                for (int c = 0; c < this.getChildCount(); c++) {
                    if (this.getChildAt(c) == view) {
                        this.removeViewAt(c);
                        this.addView(viewControllers.get(i).getView(), c);
                        break;
                    }
                }
            }
        }


        // Ends on the last child once the swaps are done.
        this.setDisplayedChild(this.getChildCount() - 1);
    }
    /**
     * Replaces any earlier listener.
     */
    public void setListener(NavigationListener listener) {
        this.listener = new WeakReference<NavigationListener>(listener);
    }
}
