/*
 * The PSADb column names in a fixed order, built once and shared.
 */
package columns;

import com.jalvalia.android.database.PSADb;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The columns of PSADb's psa table.
 */
public final class PsaColumns {

	/**
	 * The one shared list is unmodifiable, so a caller that tries to change it gets
	 * UnsupportedOperationException.
	 */
	private static final List<String> COLUMNS = Collections.unmodifiableList(Arrays.asList(PSADb.ID,
			PSADb.ANNOUNCEMENT_ID, PSADb.APPLICATION_NAME, PSADb.USER, PSADb.EXPIRATION_TIME, PSADb.MESSAGE,
			PSADb.OBJECT, PSADb.OBJECT_ID));

	private PsaColumns() {
	}

	public static List<String> getColumns() {
		return COLUMNS;
	}
}
