/*
 * Shows a compact loading dialog whose settings are stored in fields and applied at fixed
 * lifecycle steps: the background when the view is built, gravity and dimming in onStart, and the
 * rate whenever it changes while a view exists. A setter called after its step takes effect only
 * at the next occurrence of that step.
 */
package org.weltalor.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import org.weltalor.R;
import org.weltalor.view.ViewUtils;

/**
 * A "loading" dialog with a spinner and, if asked, the percentage done. The setters may be
 * called before the dialog is shown.
 */
public class LoadDialogFragment extends DialogFragment {

    public enum SizeMode { Compact };

    private Drawable background;
    private boolean showsRate = false;
    private float progressRate = 0f;
    private int gravity = Gravity.CENTER;
    private boolean dimsBackground = true;
    private TextView progressText;

    /**
     * @param sizeMode Compact, the only size so far: one line with spinner, title and percentage
     */
    public static LoadDialogFragment newInstance(SizeMode sizeMode) {
        return new LoadDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme; the dialog is not cancelable here, though a
        // subclass can change that after calling super.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_load_compact, container, false);
        progressText = (TextView) view.findViewById(R.id.progressText);
        if(background != null) {
            ViewUtils.SetBackgroundDrawable(view, background);
        }
        // Applies a rate that was set before the view existed.
        updateRate();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the view, so later rate updates only store the value until a new view is
        // created.
        progressText = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setGravity(gravity);
        // The flag is also cleared explicitly when not dimming, so no dim remains from an earlier
        // setting.
        if(dimsBackground) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // The layout draws the dialog's background.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /**
     * @param gravity where the dialog sits on the screen, as in Gravity
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setDimsBackground(boolean dimsBackground) {
        this.dimsBackground = dimsBackground;
    }

    public void setShowsRate(boolean showsRate) {
        this.showsRate = showsRate;
        updateRate();
    }

    /**
     * @param rate the part done, from 0 to 1
     */
    public void setProgressRate(float rate) {
        this.progressRate = rate;
        updateRate();
    }

    /**
     * Does nothing while there is no view; onCreateView applies the stored values later.
     */
    private void updateRate() {
        if(progressText != null) {
            progressText.setVisibility(showsRate ? View.VISIBLE : View.GONE);
            // Rounds to a whole percent: 0.456 gives Math.round(45.6) = 46, shown as "46 %".
            progressText.setText(Math.round(progressRate * 100) + " %");
        }
    }
}
