// Stand-in for the Android-PickerView 4.x library (not served by any registry): only the members this app calls.
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
