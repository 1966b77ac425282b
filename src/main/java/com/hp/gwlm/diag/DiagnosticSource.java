package com.hp.gwlm.diag;

import java.util.Collection;

/**
 * Interface for classes providing diagnostic messages.
 */
public interface DiagnosticSource {

	/**
	 * Returns a collection of Diagnostic objects; see that
	 * class for the fields involved.
	 *
	 * @return Diagnostic object collection
	 */
	public Collection getDiagnostics();

}
