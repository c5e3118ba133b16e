package com.ralravia.automate.utils.general;

/**
 * A character sequence that stops a regular expression match running on it when its thread is
 * interrupted: every character read checks the interrupt flag and throws once it is set.
 */
public class InterruptibleCharSequence implements CharSequence {

	private final CharSequence inner;

	public InterruptibleCharSequence(CharSequence inner) {
		this.inner = inner;
	}

	@Override
	public char charAt(int index) {
		// isInterrupted leaves the flag set, so the thread still reads as interrupted after this
		// throws and later reads throw too.
		if (Thread.currentThread().isInterrupted()) {
			throw new RuntimeException(new InterruptedException("Interrupted while reading characters"));
		}
		return inner.charAt(index);
	}

	@Override
	public int length() {
		return inner.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		// Subsequences are wrapped as well, so a match run on them can still be interrupted.
		return new InterruptibleCharSequence(inner.subSequence(start, end));
	}

	@Override
	public String toString() {
		return inner.toString();
	}
}
