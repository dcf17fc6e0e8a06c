/*
 * Evasion feat that carries one extra encoded token saying whether it is the improved form.
 */
package com.calsatro.d20.common.game.feat;

public final class Feat_Evasion extends GenericFeat
{
   private boolean _isImproved = false;

   public Feat_Evasion()
   {
   }

   /**
    * "Improved Evasion" (in any case) makes the feat improved.
    */
   public Feat_Evasion(final String name)
   {
      super(name);
      // Any letter case of "Improved Evasion" sets the flag.
      _isImproved = "Improved Evasion".equalsIgnoreCase(name);
   }
   
   protected String appendTokens()
   {
      // Encodes as, for example, "|true".
      return DELIMITER + Boolean.toString(_isImproved);
   }
   
   public void recognizeTokens(final String[] tokens)
   {
      // Any token other than "true" in any case parses as false.
      this._isImproved = Boolean.parseBoolean(tokens[0]);
   }
   
   public boolean isImproved()
   {
   	// Unlike the constructor, this name check is case-sensitive.
   	return _isImproved || "Improved Evasion".equals(getName());
   }
   
   public void setImproved(boolean improved)
   {
   	_isImproved = improved;
   }
}
