/*
 * Empty abstract class; it declares no fields, methods or constructors.
 */
package com.dalvero.myedit.kotlin;

public abstract class KotlinHelperBase {}
