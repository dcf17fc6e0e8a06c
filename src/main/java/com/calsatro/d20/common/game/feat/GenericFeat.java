/*
 * Base feat type built on Feature with featureType "Feat". It encodes a feat as a pipe-delimited
 * line: the class name after its last underscore, then the feat name, then any tokens a subclass
 * appends. makeTokens splits such text back apart, and subclasses read their own tokens through
 * recognizeTokens.
 */
package com.calsatro.d20.common.game.feat;

import com.ralvavia.temp_extraction.plugin.feature.model.Feature;

import java.io.Serializable;
import java.util.Comparator;
import java.util.StringTokenizer;

public class GenericFeat extends Feature implements Serializable
{
	public static final String DELIMITER = "|";
	
	public GenericFeat(){
		this.featureType = "Feat";
	}
	
	public GenericFeat(String name){
		this.name = name;
		this.featureType = "Feat";
	}
	
	public static class ByNameComparator implements Comparator<GenericFeat>{
		public int compare(GenericFeat o1, GenericFeat o2){
			// Compares names ignoring case.
			return o1.getFeatureName().compareToIgnoreCase(o2.getFeatureName());
		}
	}
	  
	public static String[] makeTokens(final String encoded)
	  {
	    // StringTokenizer skips empty fields, so "a||b" yields two tokens, not three.
	    StringTokenizer sToke = new StringTokenizer(encoded, "|");
	    String[] tokens = new String[sToke.countTokens()];
	    for (int i = 0; i < tokens.length; i++)
	    {
	      tokens[i] = sToke.nextToken();
	    }
	    return tokens;
	  }
	  
	  public String toString()
	  {
	    return this.name;
	  }
	  
	  /**
	   * Null means no extra tokens. Subclasses return text that starts with the delimiter.
	   */
	  protected String appendTokens()
	  {
	    return null;
	  }
	  
	  public String encode()
	  {
	    String classname = getClass().getName();
	    // For Feat_InitModifier this gives "InitModifier|Improved Initiative|4". A class name
	    // without an underscore gives -1 here, so the full qualified name is used.
	    int breakGap = classname.lastIndexOf('_');
	    
	    StringBuffer buf = new StringBuffer(classname.substring(breakGap + 1));
	    buf.append("|");
	    buf.append(getFeatureName());
	    
	    String tokens = appendTokens();
	    if (tokens != null)
	    {
	      buf.append(tokens);
	    }
	    return buf.toString();
	  }
	  
	  public void recognizeTokens(String[] tokens)
	  {}

	public String getName() {
		return this.getFeatureName();
	}
	
	public void setName(String name){
		this.setFeatureName(name);
	}
}
