/*
 * Turns ItemTouchHelper's swipe into a reveal. A row dragged past one button width, in either
 * direction, snaps to exactly that offset and stays open, showing an edit button on the left or a
 * delete button on the right. onChildDraw sets the open row and side during a drag, clearView
 * keeps the offset after release, and onDraw paints the button and records its rectangle. A touch
 * listener on the list, attached on the first swipe, routes the next tap to tap, which closes the
 * row and reports a hit to SwipeControllerActions. tap tests hits against the rectangle onDraw
 * recorded, so without an onDraw call no tap reaches the actions.
 */
package com.solsazo.reader;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swiping a row opens it by one button's width instead of removing it: to the right it shows the
 * edit button on the left, to the left the delete button on the right. A tap on the shown button
 * hands the row's position to the actions; any tap closes the row.
 */
class SwipeController extends ItemTouchHelper.Callback {
    /**
     * Density-independent width, scaled in buttonWidth: at density 2 the button is 200 px wide.
     */
    private static final int BUTTON_WIDTH_DP = 100;

    private final SwipeControllerActions buttonsActions;
    /**
     * GONE means no row is open.
     */
    private ButtonsState buttonShowedState = ButtonsState.GONE;
    /**
     * The row being dragged or left open; null again after a tap.
     */
    private RecyclerView.ViewHolder currentItemViewHolder;
    /**
     * Set by attach on the first swipe frame; buttonWidth reads it, so widths can be taken only
     * after a swipe has started.
     */
    private RecyclerView recyclerView;
    /**
     * The button rectangle of the last onDraw, in list coordinates; null when nothing is shown.
     */
    private RectF buttonInstance;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    SwipeController(SwipeControllerActions buttonsActions) {
        this.buttonsActions = buttonsActions;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // No drag directions, so rows cannot be reordered; swipes are allowed both ways.
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * Left empty, since the maximal thresholds below mean a swipe never completes.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    // No distance or speed completes a swipe: a released row goes back, or stays open.
    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        return Float.MAX_VALUE;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        return Float.MAX_VALUE;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Other action states are drawn unchanged.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Called on every swipe frame; attach returns at once for a list it already has.
            attach(recyclerView);
            float width = buttonWidth();
            // State changes only while the finger is down; during the settle animation the last
            // state holds. With width 200, dX 250 gives LEFT_VISIBLE, -250 gives RIGHT_VISIBLE and
            // 150 gives GONE.
            if (isCurrentlyActive) {
                currentItemViewHolder = viewHolder;
                buttonShowedState = dX >= width ? ButtonsState.LEFT_VISIBLE
                        : dX <= -width ? ButtonsState.RIGHT_VISIBLE : ButtonsState.GONE;
            }
            // Clamps the open row to exactly one button width, so a row dragged 250 px is drawn at
            // 200 and then stays there as it settles.
            if (viewHolder == currentItemViewHolder && buttonShowedState != ButtonsState.GONE) {
                dX = buttonShowedState == ButtonsState.LEFT_VISIBLE ? width : -width;
            }
        }
        // The possibly clamped dX is passed on, and the default drawing translates the row by it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Called when the row has come to rest: an open row keeps its offset.
     */
    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // super resets the row's translation to 0, so the open offset is applied again after it.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder == currentItemViewHolder && buttonShowedState != ButtonsState.GONE) {
            viewHolder.itemView.setTranslationX(buttonShowedState == ButtonsState.LEFT_VISIBLE ? buttonWidth() : -buttonWidth());
        }
    }

    /**
     * Draws the shown button of the open row beside it, under the row's old place.
     */
    public void onDraw(Canvas c) {
        // Cleared first, so a closed row leaves no area that taps can hit.
        buttonInstance = null;
        if (currentItemViewHolder == null || buttonShowedState == ButtonsState.GONE) {
            return;
        }
        View item = currentItemViewHolder.itemView;
        float width = buttonWidth();
        boolean left = buttonShowedState == ButtonsState.LEFT_VISIBLE;
        // The rectangle comes from the row's layout bounds, not its translation, so the button
        // stays where the row was before it slid aside.
        RectF button = left ? new RectF(item.getLeft(), item.getTop(), item.getLeft() + width, item.getBottom())
                : new RectF(item.getRight() - width, item.getTop(), item.getRight(), item.getBottom());
        paint.setColor(left ? Color.parseColor("#2196f3") : Color.parseColor("#f44336"));
        c.drawRect(button, paint);
        paint.setColor(Color.WHITE);
        // Text is a fifth of the button width: 40 px for a 200 px button.
        paint.setTextSize(width / 5);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline is lowered by a third of the text size to centre the label vertically.
        c.drawText(left ? "編集" : "削除", button.centerX(), button.centerY() + paint.getTextSize() / 3, paint);
        buttonInstance = button;
    }

    private float buttonWidth() {
        return BUTTON_WIDTH_DP * recyclerView.getResources().getDisplayMetrics().density;
    }

    /**
     * While a row is open, the list's touches come here: the tap is taken from the rows.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void attach(RecyclerView recyclerView) {
        // Only one listener is added per list.
        if (this.recyclerView == recyclerView) {
            return;
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Only the down of a gesture is intercepted, and only while a row is open; the
                // list then sends the rest of that gesture to onTouchEvent, so the rows get no
                // click.
                return buttonShowedState != ButtonsState.GONE && e.getActionMasked() == MotionEvent.ACTION_DOWN;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Acts when the finger lifts, at the lift's coordinates.
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap(e.getX(), e.getY());
                }
            }
        });
    }

    private void tap(float x, float y) {
        // Hit, side and position are read before the state is cleared below.
        boolean onButton = buttonInstance != null && buttonInstance.contains(x, y);
        boolean left = buttonShowedState == ButtonsState.LEFT_VISIBLE;
        // NO_POSITION if the row's adapter position is no longer known, as after it has been
        // removed.
        int position = currentItemViewHolder.getAdapterPosition();

        // The row is closed and the state cleared before the actions run, so an action that
        // changes the list finds no row open.
        currentItemViewHolder.itemView.setTranslationX(0);
        currentItemViewHolder = null;
        buttonShowedState = ButtonsState.GONE;
        buttonInstance = null;
        // Redraws so the button disappears.
        recyclerView.invalidate();

        // A tap off the button only closes the row.
        if (onButton && position != RecyclerView.NO_POSITION) {
            if (left) {
                buttonsActions.onLeftClicked(position);
            } else {
                buttonsActions.onRightClicked(position);
            }
        }
    }
}
