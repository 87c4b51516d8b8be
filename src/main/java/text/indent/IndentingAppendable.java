/*
 * Wraps an Appendable and prefixes two spaces to each line it writes, tracking across calls
 * whether the next output starts a line.
 */
package text.indent;

import java.io.IOException;

/** Writes to the delegate, putting two spaces in front of every line. */
public final class IndentingAppendable implements Appendable {
  public final Appendable delegate;
  /**
   * Starts true so the first output is indented. The indent is written lazily, when the next
   * append arrives, so a trailing newline leaves no dangling spaces.
   */
  public boolean atLineStart = true;

  public IndentingAppendable(Appendable delegate) {
    this.delegate = delegate;
  }

  @Override public Appendable append(char c) throws IOException {
    if (atLineStart) {
      atLineStart = false;
      delegate.append("  ");
    }
    atLineStart = c == '\n';
    delegate.append(c);
    return this;
  }

  @Override public Appendable append(CharSequence charSequence) throws IOException {
    // A null sequence is treated as empty, so it writes only a pending indent.
    if (charSequence == null) charSequence = "";
    return append(charSequence, 0, charSequence.length());
  }

  @Override
  public Appendable append(CharSequence charSequence, int start, int end) throws IOException {
    if (charSequence == null) charSequence = "";
    if (atLineStart) {
      atLineStart = false;
      delegate.append("  ");
    }
    // Example: appending "ab\n" writes two spaces, then "ab\n", and sets the flag so the next
    // append indents again.
    atLineStart = end > start && charSequence.charAt(end - 1) == '\n';
    delegate.append(charSequence, start, end);
    return this;
  }
}
