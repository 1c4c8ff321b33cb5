package svc.common.environment;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class BundleWithVariables {

  private ResourceBundle resBundle;

  public BundleWithVariables(ResourceBundle resBundle) {
    this.resBundle = resBundle;
  }
  
public String getString(String key) {
	  // A missing key still throws MissingResourceException from the bundle.
	  if(resBundle == null) throw new NullPointerException("resbundle est null"); 
    return substituteVar(resBundle.getString(key));
  }

  /**
   * substituteVar
   * cherche si un string contient une variable systeme
   * une variable est contenu entre ${ }
   * la variable est recherchee parmi les variables systemes et si elle est absente ou vide une NullPointerException est levee
   * @param str String
   * @return String
   */

  public static String substituteVar(String str){
    String var="";
    String subst="";
    int endvar = -1;
    // Only the first ${...} is replaced, and text before it is dropped: "${HOME}/x" with HOME=/h
    // gives "/h/x".
    int beginvar = str.indexOf("${");
  	if(beginvar == -1) return str;
 
    beginvar += "${".length();
    endvar = str.indexOf("}");
    if(endvar == -1) return str;

    var = str.substring(beginvar,endvar);
    subst = System.getProperty(var);
    // An empty property counts as missing, and both throw NullPointerException instead of leaving
    // the placeholder.
    if(subst == null || subst.equals("")) throw new NullPointerException("system property "+var+" is null or undefined");
    return subst + str.substring(endvar+1);//on remplace la variable (accolade comprise) par sa valeur
  }
  public void setResBundle(ResourceBundle resBundle) {
    this.resBundle = resBundle;
  }

  public boolean haskey(String key) {
    	try {
			resBundle.getString(key);
		} catch (MissingResourceException e) {
			return false;
		}
		return true;
	}
  
}
