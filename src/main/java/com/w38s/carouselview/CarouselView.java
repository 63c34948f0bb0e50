/*
 * Shows pages in a horizontal RecyclerView, with a row of dot views placed over it in the same
 * frame. The setters only store values, and show() applies them: it attaches a snap helper when
 * the offset is CENTER, sets a fresh adapter, builds one dot per page and starts auto play. When a
 * scroll settles, the scroll listener reads the snapped page into currentPosition and recolours
 * the dots. Auto play is a runnable that posts itself again on the main thread, and it is started
 * and stopped as the view enters and leaves a window.
 */
package com.w38s.carouselview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import carousel.CarouselOffset;
import carousel.IndicatorAnimation;

/**
 * A row of pages the user swipes through, with a dot indicator over their bottom edge. Each page is inflated from
 * one layout and bound by the {@link CarouselViewListener}. Configure it with the setters, then
 * call {@link #show()}.
 */
public class CarouselView extends FrameLayout {

    /**
     * Default delay of 3500 ms, also used when a delay of zero or less is set.
     */
    private static final int DEFAULT_AUTO_PLAY_DELAY = 3500;

    private final RecyclerView pager;
    private final LinearLayout indicator;
    private final LinearLayoutManager layoutManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created only when show() runs with the CENTER offset. While null, settling scrolls leave
     * currentPosition unchanged.
     */
    private PagerSnapHelper snapHelper;

    private int size;
    private int resource;
    private boolean autoPlay;
    private int autoPlayDelay = DEFAULT_AUTO_PLAY_DELAY;
    private boolean indicatorEnabled = true;
    private IndicatorAnimation indicatorAnimation = IndicatorAnimation.THIN_WORM;
    private CarouselOffset carouselOffset = CarouselOffset.CENTER;
    private CarouselViewListener listener;
    /**
     * Set to 0 by show() and updated by the scroll listener once a scroll settles.
     */
    private int currentPosition;

    private final Runnable autoPlayStep = new Runnable() {
        @Override
        public void run() {
            // Moves to the next page, wrapping at the end: with 4 pages, page 3 goes to (3 + 1) %
            // 4 = 0. It posts itself again only while there is more than one page. currentPosition
            // changes through the scroll listener, not here.
            if (size > 1) {
                pager.smoothScrollToPosition((currentPosition + 1) % size);
                handler.postDelayed(this, autoPlayDelay);
            }
        }
    };

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The pager is added before the indicator, and FrameLayout draws children in order, so the
        // dots are drawn over the pages.
        pager = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        pager.setLayoutManager(layoutManager);
        pager.setOverScrollMode(OVER_SCROLL_NEVER);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        indicator.setGravity(Gravity.CENTER);
        int padding = dp(8);
        indicator.setPadding(padding, padding, padding, padding);
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The position is read only once scrolling stops, so the dots change when a swipe
                // settles, not during it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View page = snapHelper != null ? snapHelper.findSnapView(layoutManager) : null;
                    if (page != null) {
                        // The snapped view's adapter position becomes the current page.
                        currentPosition = layoutManager.getPosition(page);
                        updateIndicator();
                    }
                }
            }
        });
    }

    /** Number of pages. */
    public void setSize(int size) {
        this.size = size;
    }

    /** Layout each page is inflated from. */
    public void setResource(int resource) {
        this.resource = resource;
    }

    /** Whether the pages turn by themselves. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Milliseconds between two pages when the pages turn by themselves. */
    public void setAutoPlayDelay(int autoPlayDelay) {
        this.autoPlayDelay = autoPlayDelay > 0 ? autoPlayDelay : DEFAULT_AUTO_PLAY_DELAY;
    }

    /** Whether the dot indicator is shown. */
    public void setIndicatorEnabled(boolean indicatorEnabled) {
        this.indicatorEnabled = indicatorEnabled;
    }

    public void setIndicatorAnimationType(IndicatorAnimation indicatorAnimation) {
        this.indicatorAnimation = indicatorAnimation;
    }

    public void setCarouselOffset(CarouselOffset carouselOffset) {
        this.carouselOffset = carouselOffset;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the pages and the indicator from the settings and starts turning the pages when
     * auto play is on.
     */
    public void show() {
        // Removing the pending step first keeps repeated show() calls from running several timers
        // at once.
        handler.removeCallbacks(autoPlayStep);
        currentPosition = 0;
        // The snap helper is attached once and stays attached, even if a later show() runs with
        // another offset.
        if (snapHelper == null && carouselOffset == CarouselOffset.CENTER) {
            snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(pager);
        }
        // A new adapter is set on each call, so changes to size or resource reach the pager only
        // through show().
        pager.setAdapter(new PageAdapter());

        indicator.removeAllViews();
        // One dot per page, and only when there are at least two pages. Otherwise the indicator is
        // hidden.
        if (indicatorEnabled && size > 1) {
            for (int i = 0; i < size; i++) {
                View dot = new View(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
                params.setMargins(dp(3), 0, dp(3), 0);
                indicator.addView(dot, params);
            }
            indicator.setVisibility(VISIBLE);
            updateIndicator();
        } else {
            indicator.setVisibility(GONE);
        }

        // When the view is not yet attached, onAttachedToWindow starts auto play later.
        if (autoPlay && size > 1 && isAttachedToWindow()) {
            handler.postDelayed(autoPlayStep, autoPlayDelay);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(autoPlayStep);
        // A set adapter means show() has run, so auto play waits for the first show().
        if (autoPlay && size > 1 && pager.getAdapter() != null) {
            handler.postDelayed(autoPlayStep, autoPlayDelay);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer when the view leaves the window, so no page step runs on a detached
        // view.
        handler.removeCallbacks(autoPlayStep);
        super.onDetachedFromWindow();
    }

    /**
     * Marks the current page: with THIN_WORM its dot is stretched into a thin bar in the primary
     * colour; the other dots stay small and grey.
     */
    private void updateIndicator() {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            View dot = indicator.getChildAt(i);
            boolean current = i == currentPosition;
            // Each call gives every dot a new rounded shape: the primary colour for the current
            // page and the indicator grey for the rest.
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dp(3));
            shape.setColor(current
                    ? ContextCompat.getColor(getContext(), R.color.colorPrimary)
                    : ContextCompat.getColor(getContext(), R.color.carousel_indicator_product));
            dot.setBackground(shape);
            ViewGroup.LayoutParams params = dot.getLayoutParams();
            // With THIN_WORM the current dot is 18 dp wide. With any other animation type it stays
            // 6 dp and differs only in colour.
            params.width = current && indicatorAnimation == IndicatorAnimation.THIN_WORM ? dp(18) : dp(6);
            dot.setLayoutParams(params);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds. At density 2.75, dp(6) is round(16.5) = 17 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Binds a page, inflated from the carousel's layout, to its position.
     */
    public interface CarouselViewListener {
        void onBindView(View view, int position);
    }

    private class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passing the parent with false gives the page layout params from the parent without
            // attaching it, since the RecyclerView attaches it itself.
            View page = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
            // Every page takes the carousel's full width.
            page.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the page.
            return new RecyclerView.ViewHolder(page) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Without a listener, pages show the inflated layout unbound.
            if (listener != null) {
                listener.onBindView(holder.itemView, position);
            }
        }

        @Override
        public int getItemCount() {
            return size;
        }
    }
}
