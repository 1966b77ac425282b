package com.hp.gwlm.platform;

import com.hp.gwlm.common.Diagnostic;
import com.hp.gwlm.diag.DiagnosticSource;

import java.util.Collection;
import java.util.HashSet;

/**
 * A platform session provides the context within which platform
 * calls are made and is mostly used to track diagnostics.
 */
public class PlatformSession implements DiagnosticSource
{
   /**
    * Diagnostics are stored within the platform session.
    */
   private Collection diags = new HashSet();

   /**
    * Adds a diagnostic within the platform session.
    */
   public void addDiagnostic(Diagnostic d)
   {
      diags.add(d);
   }

   /**
    * Returns the collecdted diagnostics and resets the internal collection.
    */
   public Collection getDiagnostics()
   {
      Collection retval = diags;
      diags = new HashSet();

      return retval;
   }
}
