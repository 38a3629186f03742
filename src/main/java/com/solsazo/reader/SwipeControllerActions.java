package com.solsazo.reader;

/**
 * What the buttons of a swiped row do: the left one is shown by a swipe to the right, the right
 * one by a swipe to the left.
 */
public interface SwipeControllerActions {
    void onLeftClicked(int position);

    void onRightClicked(int position);
}
