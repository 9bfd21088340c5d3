/*
 * Empty abstract base class that declares no members or behaviour.
 */
package com.dalvero.myedit.editor;

public abstract class EditorBase {}
