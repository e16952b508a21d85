/*
 * Stand-in for the Me4Android helper, which no registry serves: opens a resource from the class
 * path of the given class.
 */
package com.me4android.me4android;

import java.io.InputStream;

public class Me4Android
{
    public static InputStream getResourceAsStream(Class owner, String name)
    {
        return owner.getResourceAsStream(name);
    }
}
