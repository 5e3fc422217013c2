/*
 * Fixed labels for the report dialog; their order sets the index the listener receives, so 0 is
 * Spam.
 */
package com.zenvotec.businesswhatsapp.util;

/**
 * The reasons a post can be reported for, in the order ReasonSelector lists them; the listener's
 * index points into this list.
 */
public class ReportReasons {

	public static final String[] LIST = {
			"Spam",
			"Nudity or sexual content",
			"Violence",
			"Hate speech",
			"Copyright infringement",
			"Other"
	};
}
