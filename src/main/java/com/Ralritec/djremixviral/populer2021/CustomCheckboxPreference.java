/*
 * A checkbox preference whose title can wrap onto several lines. It changes only the bound title
 * view and leaves the checkbox behaviour to the superclass.
 */
package com.Ralritec.djremixviral.populer2021;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link CheckBoxPreference} with a multi-line title text.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * The four constructors mirror the superclass ones, so the preference can be inflated from XML
     * with or without style attributes.
     */
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Title may use more than one line
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // The title view may be missing from a custom layout, so the check keeps binding from
        // failing.
        if (title != null) {
            title.setSingleLine(false);
        }
    }

}
