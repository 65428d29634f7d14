// Stand-in for the youth Banner 1.4 library (not served by any registry): only the members this app calls.
package com.youth.banner.listener;

public interface OnBannerListener {
    /** position: 0-based index into the list given to Banner.update. */
    void OnBannerClick(int position);
}
