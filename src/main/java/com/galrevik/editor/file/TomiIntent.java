/*
 * Defines a view action string prefixed with this class's full name.
 */
package com.galrevik.editor.file;

public  class TomiIntent
{
    private static final String ACTION_PREFIX = TomiIntent.class.getName();

    public final static String  ACTION_VIEW   = ACTION_PREFIX + ".ACTION_VIEW";
}
