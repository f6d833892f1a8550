// Stand-in for android-validator (not served by any registry): refuses text that is not an e-mail address.
package com.throrinstudio.android.common.libs.validator.validator;

import android.content.Context;
import android.util.Patterns;

import com.throrinstudio.android.common.libs.validator.AbstractValidator;

import me.obroto.map.R;

public class EmailValidator extends AbstractValidator {
	public EmailValidator(Context context) {
		super(context, R.string.validator_email);
	}

	@Override
	public boolean isValid(String value) {
		return Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches();
	}
}
