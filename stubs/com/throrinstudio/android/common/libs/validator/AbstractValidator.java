// Stand-in for android-validator (not served by any registry): a rule on a field's text, with the
// message shown on the field when the rule fails.
package com.throrinstudio.android.common.libs.validator;

import android.content.Context;

public abstract class AbstractValidator {
	private final String mMessage;

	protected AbstractValidator(Context context, int messageRes) {
		mMessage = context.getString(messageRes);
	}

	public abstract boolean isValid(String value);

	public String getMessage() {
		return mMessage;
	}
}
