/*
 * Preference entry whose dialog edits the two stored view angles. When the dialog view is bound,
 * the fields are filled with the stored wide and narrow angles and the system values are shown as
 * labels. The stored angles default to the system angles sorted by size. When the dialog closes
 * with a positive result, both fields are parsed and committed. The bound view is kept in a field
 * because closing the dialog reads the same fields back.
 */
package com.prineren.splitcamera.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class FOVPreference extends DialogPreference
{
    /**
     * Set in onBindDialogView; onDialogClosed reads the edited text from it, so binding must come
     * before closing.
     */
    private View m_view;

    public FOVPreference (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_hz_fov);
    }

    @Override
    protected void onBindDialogView (View v)
    {
        super.onBindDialogView(v);
        m_view = v;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (getContext());
        float system_horz = sp.getFloat (getContext ().getString (R.string.AngleOfView_horz_system_key), 30.0f);
        float system_vert = sp.getFloat (getContext ().getString (R.string.AngleOfView_vert_system_key), 45.0f);
        // The larger system angle becomes the wide default; with the defaults 30 and 45 that gives
        // 45 wide and 30 narrow.
        float system_wide = (system_horz > system_vert) ? system_horz : system_vert;
        float system_narrow = (system_horz > system_vert) ? system_vert : system_horz;
        float view_wide = sp.getFloat (getContext ().getString (R.string.AngleOfView_wide_key), system_wide);
        float view_narrow = sp.getFloat (getContext ().getString (R.string.AngleOfView_narrow_key), system_narrow);

        EditText wide_edit = (EditText) v.findViewById (R.id.wideValue);
        EditText narrow_edit = (EditText) v.findViewById (R.id.narrowValue);
        TextView wide_system = (TextView) v.findViewById (R.id.wideSystemValue);
        TextView narrow_system = (TextView) v.findViewById (R.id.narrowSystemValue);

        // Float.toString gives text such as "45.0", which Float.parseFloat accepts when the dialog
        // closes.
        wide_edit.setText (Float.toString (view_wide));
        narrow_edit.setText (Float.toString (view_narrow));
        wide_system.setText ("System value = " + system_wide);
        narrow_system.setText ("System value = " + system_narrow);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        // A negative or cancelled close stores nothing.
        if (positiveResult)
        {
            EditText wide = (EditText) m_view.findViewById(R.id.wideValue);
            EditText narrow = (EditText) m_view.findViewById(R.id.narrowValue);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (getContext());
            SharedPreferences.Editor editor = sp.edit();

            // Writes the shared angle keys directly. Unlike the calibration pages, it leaves the
            // calibration flag alone.
            // An emptied or non-numeric field stores neither angle.
            try {
                editor.putFloat (getContext().getString (R.string.AngleOfView_wide_key),
                        Float.parseFloat (wide.getText().toString()));
                editor.putFloat (getContext().getString (R.string.AngleOfView_narrow_key),
                        Float.parseFloat (narrow.getText().toString()));
            } catch (NumberFormatException e) {
                return;
            }
            // Reached only when both fields parsed, so the two angles are written together in one
            // synchronous commit.
            editor.commit ();
        }
    }
}
