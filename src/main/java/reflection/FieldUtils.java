/*
 * Reaches ClientObject's private id field through reflection and turns off Java access checks on
 * it, so callers can read or set the id directly.
 */
package reflection;

import com.jalvalia.android.api.impl.ClientObject;

import java.lang.reflect.Field;

/**
 * Reflection access to ClientObject's private id field.
 */
public final class FieldUtils {

	private FieldUtils() {
	}

	/**
	 * Returns ClientObject's id field made accessible, or null when it cannot be had.
	 */
	public static Field getIdField() {
		try {
			// getDeclaredField finds only a field declared on ClientObject itself, not one
			// inherited from a superclass; the lookup is repeated on every call.
			Field field = ClientObject.class.getDeclaredField("id");
			field.setAccessible(true);
			return field;
		} catch (Exception e) {
			return null;
		}
	}
}
