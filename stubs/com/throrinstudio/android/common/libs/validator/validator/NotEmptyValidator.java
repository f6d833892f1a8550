// Stand-in for android-validator (not served by any registry): refuses empty or blank text.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

import me.obroto.map.R;

public class NotEmptyValidator extends AbstractValidator {
	public NotEmptyValidator(Context context) {
		super(context, R.string.validator_empty);
	}

	@Override
	public boolean isValid(String value) {
		return value.trim().length() > 0;
	}
}
