/*
 * Adds no behaviour to the support library FileProvider it extends.
 */
package com.selronex.android;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
