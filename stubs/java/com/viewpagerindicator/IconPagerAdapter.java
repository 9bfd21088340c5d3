/*
 * Stand-in for ViewPagerIndicator's IconPagerAdapter (com.viewpagerindicator), which Maven Central
 * serves only as an apklib: a pager adapter that gives an icon for each page.
 */
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
