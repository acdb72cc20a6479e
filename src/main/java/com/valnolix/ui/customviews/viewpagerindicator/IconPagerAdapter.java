package com.valnolix.ui.customviews.viewpagerindicator;

/**
 * Supplies icons for the pages shown by a {@link PageIndicator}.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    // From PagerAdapter
    int getCount();
}
