// Stand-in for the analytics library's shared handle (the obfuscated class com.squareup.a.a):
// one process-wide instance, which the application keeps.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
