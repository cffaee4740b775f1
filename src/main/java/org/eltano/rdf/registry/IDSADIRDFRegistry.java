/*
 * Wraps a configuration object given at construction.
 */
package org.eltano.rdf.registry;

import org.eltano.config.Config;

public final class IDSADIRDFRegistry
{
   private final Config config;

   public IDSADIRDFRegistry(Config config)
   {
      this.config = config;
   }
}
