package carousel;

/**
 * How a carousel's page indicator marks the current page: THIN_WORM stretches the current dot
 * into a thin bar.
 */
public enum IndicatorAnimation {
    THIN_WORM
}
