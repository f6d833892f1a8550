// Stand-in for android-validator (not served by any registry): runs every field's validators.
package com.throrinstudio.android.common.libs.validator;

import java.util.ArrayList;
import java.util.List;

public class Form {
	private final List<Validate> mValidates = new ArrayList<Validate>();

	public void addValidates(Validate validate) {
		mValidates.add(validate);
	}

	public boolean validate() {
		boolean valid = true;
		for (Validate validate : mValidates) {
			valid &= validate.isValid();
		}
		return valid;
	}
}
