package com.jalratix.shopnow.utils.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.util.HashMap;

public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {


	public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns the text shown in the field when an item is selected.
	 * 
	 * @param selectedItem
	 *            the selected item, a java.util.HashMap
	 * 
	 * @return the value stored under "description"
	 */
    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        return (CharSequence) ((HashMap) selectedItem).get("description");
    }

}
