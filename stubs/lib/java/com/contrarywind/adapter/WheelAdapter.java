// Stand-in for the Android-PickerView 4.x library (not served by any registry): only the members this app calls.
package com.contrarywind.adapter;

public interface WheelAdapter<T> {

    int getItemsCount();

    T getItem(int index);
}
