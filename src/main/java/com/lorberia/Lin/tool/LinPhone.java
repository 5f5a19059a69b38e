/*
 * Declares an empty class with no fields or methods.
 */
package com.lorberia.Lin.tool;

public class LinPhone {
	
}
