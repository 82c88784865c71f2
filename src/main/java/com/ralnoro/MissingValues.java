package com.ralnoro;

/**
 * A missing numeric value, written "." (the ordinary one) or "._", ".A" to ".Z".
 */
public class MissingValues {
	private final String notation;

	public MissingValues(String notation) {
		this.notation = notation;
	}

	/**
	 * @return the notation, for instance ".A".
	 */
	public String toString() {
		return notation;
	}

	public boolean equals(Object obj) {
		return obj instanceof MissingValues && ((MissingValues) obj).notation.equals(notation);
	}

	public int hashCode() {
		return notation.hashCode();
	}
}
