/*
 * Lets a component hand out its ItemBindingUtils through one getter.
 */
package com.ixmevan.suararingthonmebayilucu;

public interface WithItemBindingUtils {
	ItemBindingUtils getItemBindingUtils();
}
