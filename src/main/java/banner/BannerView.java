package banner;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.w38s.R;
import com.w38s.carouselview.CarouselView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.AppSession;
import app.net.MenuClickHandler;
import carousel.CarouselOffset;
import carousel.IndicatorAnimation;

/**
 * A banner of image slides; tapping a slide opens its link. Fill a {@link Data}, then add
 * {@code new BannerView(activity, data).build().view} to a container.
 */
public class BannerView {

    private final Activity activity;
    private final Data data;

    /** The banner's view, set by {@link #build()}. */
    public View view;

    public BannerView(Activity activity, Data data) {
        this.activity = activity;
        this.data = data;
    }

    /**
     * Builds the slides: each is as wide as the screen and {@code ratio} times as high, and turns
     * by itself when the config says so.
     */
    public BannerView build() {
        AppSession session = AppSession.getInstance(activity);
        Data.Config config = data.config != null ? data.config : new Data.Config();
        int height = Math.round(activity.getResources().getDisplayMetrics().widthPixels * config.ratio);

        CarouselView carousel = new CarouselView(activity);
        carousel.setSize(data.items.size());
        carousel.setResource(R.layout.item_banner_product);
        carousel.setAutoPlay(config.autoPlay);
        carousel.setAutoPlayDelay(config.interval);
        carousel.setIndicatorEnabled(true);
        carousel.setIndicatorAnimationType(IndicatorAnimation.THIN_WORM);
        carousel.setCarouselOffset(CarouselOffset.CENTER);
        carousel.setCarouselViewListener((page, position) -> {
            Data.Item item = data.items.get(position);
            ImageView image = page.findViewById(R.id.banner_image_product);
            image.getLayoutParams().height = height;
            if (session.isWebRequestEnabled() && item.image != null && !item.image.isEmpty()) {
                Picasso.get()
                        .load(session.getImageUrl(item.image))
                        .placeholder(R.drawable.pending_network)
                        .error(R.drawable.pending_no_network)
                        .into(image);
            } else {
                image.setImageResource(R.drawable.pending_no_network);
            }
            page.setOnClickListener(v -> {
                if (item.url != null && !item.url.isEmpty()) {
                    MenuClickHandler.openLink(activity, item.url);
                }
            });
        });
        carousel.show();
        view = carousel;
        return this;
    }

    /**
     * What the banner shows: its slides and its config.
     */
    public static class Data {

        public List<Item> items = new ArrayList<>();
        public Config config = new Config();

        /** A slide: the image and the link a tap opens. */
        public static class Item {
            public String image;
            public String url;
        }

        /** How the slides behave; every value has a default. */
        public static class Config {
            /** Whether the slides turn by themselves ({@code auto_play}, default true). */
            public boolean autoPlay = true;
            /** Milliseconds between slides ({@code interval}, default 4000). */
            public int interval = 4000;
            /** Slide height as a fraction of the screen width ({@code ratio}, default 0.4). */
            public float ratio = 0.4f;
        }

        /** Reads a banner's {@code config}; missing keys keep their defaults. */
        public static class ConfigParser {
            public static Config parse(JSONObject json) throws JSONException {
                Config config = new Config();
                config.autoPlay = json.optBoolean("auto_play", config.autoPlay);
                config.interval = json.optInt("interval", config.interval);
                config.ratio = (float) json.optDouble("ratio", config.ratio);
                return config;
            }
        }
    }
}
