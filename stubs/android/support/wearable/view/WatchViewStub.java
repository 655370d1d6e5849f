// Stand-in for the Wearable support library's WatchViewStub, which no registry here serves: a
// small working replacement with the members the watch app calls. Once attached, it inflates the
// round layout when the screen is round, else the rect one, into itself and tells its listener.
package android.support.wearable.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private int rectLayout;
    private int roundLayout;
    private OnLayoutInflatedListener listener;
    private boolean inflated;

    public WatchViewStub(Context context) {
        super(context);
    }

    public void setRectLayout(int layoutId) {
        rectLayout = layoutId;
    }

    public void setRoundLayout(int layoutId) {
        roundLayout = layoutId;
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (inflated) {
            return;
        }
        inflated = true;
        // Roundness comes from the configuration here; the Wearable library's WatchViewStub takes
        // it from the window insets.
        boolean round = getResources().getConfiguration().isScreenRound();
        LayoutInflater.from(getContext()).inflate(round ? roundLayout : rectLayout, this, true);
        if (listener != null) {
            listener.onLayoutInflated(this);
        }
    }
}
