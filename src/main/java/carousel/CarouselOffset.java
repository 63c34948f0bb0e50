package carousel;

/**
 * Where a carousel page comes to rest: CENTER snaps the page to the middle of the carousel.
 */
public enum CarouselOffset {
    CENTER
}
