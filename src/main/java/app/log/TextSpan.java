/*
 * Immutable pair of a position and a length; EMPTY is the zero-length span at 0.
 */
package app.log;

public final class TextSpan {

	public static final TextSpan EMPTY = new TextSpan(0, 0);

	public final int position;
	public final int length;

	public TextSpan(int position, int length) {
		this.position = position;
		this.length = length;
	}

	@Override
	public final String toString() {
		// Prints as, for example, TextSpan[position = 3, length = 5].
		StringBuilder sb = new StringBuilder().append(TextSpan.class.getSimpleName()).append('[').append("position = ").append(this.position).append(", ");
		return sb.append("length = ").append(this.length).append("]").toString();
	}
}
