/*
 * Extends ListView with a header that is dragged down from the top of the list; once it is dragged
 * past its own height and let go, the list enters a refreshing state and calls the registered
 * listener. onTouchEvent tracks where a pull began and turns the finger's distance into the
 * header's top padding. setState keeps the state field, arrow, spinner, label and header position
 * in step. Only onRefreshComplete leaves the Refreshing state, so the caller must call it to hide
 * the header again.
 */
package org.weltalor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.weltalor.R;

/**
 * A list with a header that is pulled down from the top of the list. Let go once the header is
 * fully shown, it refreshes: the header stays showing a spinner until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {

    /**
     * Called once for each release made in the Release state, after the header has already
     * switched to its spinner.
     */
    public interface OnRefreshListener {
        public void onRefresh();
    }

    /**
     * Pull means the header is hidden or partly dragged; Release means it is dragged at least its
     * full height, so letting go refreshes; Refreshing means it is fully shown and touch tracking
     * is paused.
     */
    private enum State { Pull, Release, Refreshing };

    /**
     * The finger moves this many pixels for each pixel the header moves.
     */
    private static final float PULL_RESISTANCE = 2f;

    private final View header;
    private final ImageView arrow;
    private final ProgressBar progress;
    private final TextView text;
    /**
     * Natural height measured once in the constructor; it is both the pull distance that reaches
     * Release and the negative padding that hides the header.
     */
    private final int headerHeight;

    private OnRefreshListener onRefreshListener;
    private boolean pullEnabled = true;
    private State state = State.Pull;
    /**
     * Where the pull began, or -1 when the list was not at its top.
     */
    private float pullStartY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated against this list for its layout params but not attached; addHeaderView
        // attaches it below.
        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        arrow = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
        progress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
        text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        // Unspecified specs make the header report its natural height before any layout pass;
        // without this measure, getMeasuredHeight would still be zero here.
        header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = header.getMeasuredHeight();
        // Added as a non-selectable header, so it sits at position 0, which is the position
        // isAtTop checks.
        addHeaderView(header, null, false);
        // Sets the Pull label and visibilities and hides the header with a top padding of
        // -headerHeight; the arrow is not turned because state is already Pull.
        setState(State.Pull);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    /**
     * A list that cannot be pulled leaves a refresh that is going on as it is.
     */
    public void setPullEnabled(boolean enabled) {
        pullEnabled = enabled;
        if(!enabled && state != State.Refreshing) {
            setState(State.Pull);
        }
    }

    /**
     * Hides the header again, ready for the next pull.
     */
    public void onRefreshComplete() {
        setState(State.Pull);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the list is disabled or refreshing, every event goes straight to the ListView, so
        // a second pull cannot start another refresh.
        if(pullEnabled && state != State.Refreshing) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A down away from the top leaves -1, and a pull can still begin later in the
                    // same gesture.
                    pullStartY = isAtTop() ? event.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once scrolling brings the list to its top mid-gesture, the current Y becomes
                    // the pull's start.
                    if(pullStartY < 0 && isAtTop()) {
                        pullStartY = event.getY();
                    }
                    if(pullStartY >= 0) {
                        // Example: the finger is 300 px below the start, which divided by 2 gives
                        // pulled 150; with headerHeight 100 the padding becomes 50 and the state
                        // Release.
                        int pulled = (int) ((event.getY() - pullStartY) / PULL_RESISTANCE);
                        if(pulled > 0) {
                            // With pulled 40 and headerHeight 100 the top is -60, so 60 px of the
                            // header stay hidden.
                            setHeaderTop(pulled - headerHeight);
                            // false keeps the padding that was just set; true would snap the
                            // header back to the state's resting place.
                            setState(pulled >= headerHeight ? State.Release : State.Pull, false);
                            // Consuming the move keeps the list from scrolling while the header is
                            // being dragged.
                            return true;
                        }
                        // Dragging back to or above the start hides the header and lets the move
                        // scroll the list normally.
                        setState(State.Pull);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pullStartY = -1;
                    // Lifting the finger and a cancelled gesture are handled alike: only the
                    // Release state turns into a refresh, and any other state snaps the header
                    // back.
                    if(state == State.Release) {
                        setState(State.Refreshing);
                        if(onRefreshListener != null) {
                            onRefreshListener.onRefresh();
                        }
                    } else {
                        setState(State.Pull);
                    }
                    break;
            }
        }
        // Reached by every event except a move that dragged the header, so taps and scrolls still
        // work.
        return super.onTouchEvent(event);
    }

    private boolean isAtTop() {
        // True when position 0 (the header) is the first shown and its top edge is not scrolled
        // above the list; a list with no children counts as at its top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    private void setState(State newState) {
        setState(newState, true);
    }

    /**
     * @param placeHeader also move the header to where the state shows it: hidden while
     *                    waiting for a pull, fully shown while refreshing
     */
    private void setState(State newState, boolean placeHeader) {
        // The arrow turns only when Release is entered or left, so repeated moves within one state
        // don't restart the animation.
        if((newState == State.Release) != (state == State.Release)) {
            // View.setRotation needs API 11: a rotation held at its end turns the arrow everywhere.
            float degrees = newState == State.Release ? 180f : 0f;
            // The start and end angles are equal, so this gives a fixed rotation about the arrow's
            // centre rather than a motion.
            RotateAnimation turn = new RotateAnimation(degrees, degrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // Fill-after holds the rotation after the animation ends; without it the arrow would
            // snap back to 0 degrees.
            turn.setFillAfter(true);
            arrow.startAnimation(turn);
        }
        state = newState;
        arrow.setVisibility(newState == State.Refreshing ? View.GONE : View.VISIBLE);
        progress.setVisibility(newState == State.Refreshing ? View.VISIBLE : View.GONE);
        switch(newState) {
            case Pull: text.setText(R.string.pull_to_refresh_pull_label); break;
            case Release: text.setText(R.string.pull_to_refresh_release_label); break;
            case Refreshing: text.setText(R.string.pull_to_refresh_refreshing_label); break;
        }
        if(placeHeader) {
            // 0 shows the whole header for the spinner; -headerHeight hides all of it.
            setHeaderTop(newState == State.Refreshing ? 0 : -headerHeight);
        }
    }

    /**
     * A negative top padding hides that much of the header.
     */
    private void setHeaderTop(int top) {
        // Only the top padding changes; the other three paddings are read back and kept.
        header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
    }
}
