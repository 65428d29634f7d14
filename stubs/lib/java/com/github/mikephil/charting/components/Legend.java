// Stand-in for the MPAndroidChart 3.1 library (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.components;

/** This app disables the legend; none is drawn. */
public class Legend extends ComponentBase {
}
