/*
 * Accumulates a plain-text report in one StringBuilder: section headers framed by separator lines,
 * unindented text, and text indented by four or eight spaces. Each writing method ends in the
 * private writeLn(text, indentation), which pads spaces, appends the text and a newline, and
 * returns the same instance so calls chain. toString returns everything written so far, and
 * nothing resets the buffer.
 */
package com.garnelix.service.systemservice.dump;

import androidx.annotation.NonNull;

/**
 * Formats text for property dumps.
 */

class DumpFormatter {

  private static final String HEADER_SEPARATOR_TOP =
      "======================================";
  private static final String HEADER_SEPARATOR_BOTTOM =
      "--------------------------------------";
  private static final String EOL = "\n";
  private static final int DEFAULT_INDENTATION = 4;
  private static final int DOUBLE_INDENTATION = DEFAULT_INDENTATION * 2;

  private StringBuilder builder;

  DumpFormatter() {
    builder = new StringBuilder();
  }

  /**
   * Two blank lines precede the framed title and one follows it, so consecutive sections in a long
   * dump stay visually apart.
   */
  DumpFormatter addHeader(String text) {
    return
        this
            .writeLn()
            .writeLn()
            .writeLn(HEADER_SEPARATOR_TOP)
            .writeLn(text)
            .writeLn(HEADER_SEPARATOR_BOTTOM)
            .writeLn()
        ;
  }

  DumpFormatter addText(String text) {
    return writeLn(text);
  }

  DumpFormatter addIndentText(String text) {
    return writeLn(text, DEFAULT_INDENTATION);
  }

  DumpFormatter addDoubleIndentText(String text) {
    return writeLn(text, DOUBLE_INDENTATION);
  }

  public DumpFormatter writeLn() {
    return writeLn("");
  }

  public DumpFormatter writeLn(String text) {
    return writeLn(text, 0);
  }

  private DumpFormatter write(String text) {
    builder.append(text);
    return this;
  }

  private DumpFormatter writeLn(String text, int indentation) {
    return fillIndentation(indentation).write(text).write(EOL);
  }

  /**
   * Zero or a negative offset appends nothing, which is how unindented lines are written.
   */
  private DumpFormatter fillIndentation(int offset) {
    for (int i = 0; i < offset; i++) {
      builder.append(" ");
    }
    return this;
  }

  @Override
  @NonNull
  public String toString() {
    return builder.toString();
  }
}
