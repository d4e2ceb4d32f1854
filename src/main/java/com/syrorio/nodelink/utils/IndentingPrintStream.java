/*
 * Prefixes a tab to lines when the flag is on, and otherwise prints as a normal auto-flushing
 * PrintStream.
 */
package com.syrorio.nodelink.utils;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that indents the lines printed while indenting is set.
 */
public class IndentingPrintStream extends PrintStream {

	boolean indent = false;

	public IndentingPrintStream(final OutputStream out) {
		super(out, true);
	}

	public void setIndent(final boolean indent) {
		this.indent = indent;
	}

	@Override
	public void println(final String x) {
		// Only println(String) is indented; print and the other println overloads go out
		// unchanged.
		super.println(indent ? "\t" + x : x);
	}
}
