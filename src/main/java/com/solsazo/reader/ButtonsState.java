/*
 * Three states: no buttons shown, left buttons shown, right buttons shown.
 */
package com.solsazo.reader;

enum ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
