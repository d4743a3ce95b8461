/*
 * Builds spinner adapters from a list of bundles, showing each bundle's "text" string as one item
 * in list order.
 */
package com.brilatia.iotcam.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilatia.iotcam.R;

import java.util.ArrayList;
import java.util.List;

public class UiCommon {

    public static ArrayAdapter<String> createSpinnerAdapter(final Context context, List<Bundle> itemList) {
        return createSpinnerAdapter(context, itemList, 16);
    }

    /**
     * textSize is in sp and defaults to 16. Only getView is overridden, so the item shown in the
     * closed spinner gets the size, the md_light_blue_600 color and zero padding while dropdown
     * rows keep the layout's style.
     */
    public static ArrayAdapter<String> createSpinnerAdapter(final Context context, List<Bundle> itemList, final int textSize) {
        List<String> spinnerItemList = new ArrayList<>();

        for (Bundle b : itemList) {
            spinnerItemList.add(b.getString("text"));
        }

        return new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, spinnerItemList) {

            @NonNull
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The cast holds because the root of the simple_spinner_dropdown_item layout is a
                // text view.
                TextView textView = (TextView) view;
                textView.setTextSize(textSize);
                textView.setTextColor(ContextCompat.getColor(context, R.color.md_light_blue_600));
                textView.setPadding(0, 0, 0, 0);
                return view;
            }
        };
    }

}
