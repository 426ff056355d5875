/*
 * Empty common type for the holders that ViewBinder stores as a view tag.
 */
package com.ixravel.humminggo.ui.viewholders;

public class BaseViewHolder {
	public BaseViewHolder(){
		
	}
}
