/*
 * Shows a dialog with editable wide and narrow field-of-view angles, read from the default shared
 * preferences, next to the system-reported horizontal and vertical angles. When no wide or narrow
 * value is stored, each falls back to the larger or smaller system angle. A button opens the
 * AngleCalibrate activity, passing the stored image size, and closes the dialog.
 */
package com.prineren.splitcamera.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FOVPreference1 extends DialogPreference {
	
	private View m_view;

	public FOVPreference1(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		setDialogLayoutResource(R.layout.dialog_angles);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Null text removes the negative button, so only the buttons set by the superclass remain.
		builder.setNegativeButton(null, null);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		m_view = view;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		float hzSystem = sp.getFloat(getContext().getString(R.string.AngleOfView_horz_system_key),30.0f);
		float vtSystem = sp.getFloat(getContext().getString(R.string.AngleOfView_vert_system_key),45.0f);
		// With the defaults of 30 horizontal and 45 vertical, wide becomes 45 and narrow becomes
		// 30. When the two angles are equal, both get the same value.
		float wideSystem = hzSystem > vtSystem?hzSystem:vtSystem;
		float narrowSystem = !(hzSystem>vtSystem)?hzSystem:vtSystem;
		float wideValue = sp.getFloat(getContext().getString(R.string.AngleOfView_wide_key),wideSystem);
		float narrowValue = sp.getFloat(getContext().getString(R.string.AngleOfView_narrow_key), narrowSystem);
		EditText wide = (EditText) view.findViewById(R.id.wideValue);
		EditText narrow = (EditText) view.findViewById(R.id.narrowValue);
		TextView wideVal = (TextView) view.findViewById(R.id.wideSystemValue);
		TextView narrowVal = (TextView) view.findViewById(R.id.narrowSystemValue);
		// Float.toString always shows a decimal part, so a stored 45 appears as "45.0".
		wide.setText(Float.toString(wideValue));
		narrow.setText(Float.toString(narrowValue));
		wideVal.setText(String.format(getContext().getString(R.string.SystemValueIs),wideSystem));
		narrowVal.setText(String.format(getContext().getString(R.string.SystemValueIs),narrowSystem));
		
		Button calibrate = (Button) view.findViewById(R.id.button6);
		calibrate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
				
				// A size that was never stored arrives as 0 and is forwarded to the activity
				// unchanged.
				int imageX = sp.getInt("ImageX", 0);
				int imageY = sp.getInt("ImageY", 0);
				
				Intent intent = new Intent(getContext(), AngleCalibrate.class);
				intent.putExtra("ImageX", imageX);
				intent.putExtra("ImageY", imageY);

				getContext().startActivity(intent);
				// The dialog is dismissed after the activity starts, so it is gone when the user
				// returns.
				getDialog().dismiss();
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}
}
