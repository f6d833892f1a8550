// Stand-in for android-validator (not served by any registry): the validators of one field.
package com.throrinstudio.android.common.libs.validator;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Validate {
	private final TextView mField;
	private final List<AbstractValidator> mValidators = new ArrayList<AbstractValidator>();

	public Validate(TextView field) {
		mField = field;
	}

	public void addValidator(AbstractValidator validator) {
		mValidators.add(validator);
	}

	/** Puts the first failing validator's message on the field, or clears it; answers whether all passed. */
	public boolean isValid() {
		String value = mField.getText().toString();
		for (AbstractValidator validator : mValidators) {
			if (!validator.isValid(value)) {
				mField.setError(validator.getMessage());
				return false;
			}
		}
		mField.setError(null);
		return true;
	}
}
