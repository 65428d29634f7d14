// Stand-in for the MPAndroidChart 3.1 library (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.components;

/** This app disables the description and gives it no text; none is drawn. */
public class Description extends ComponentBase {
}
