/*
 * Stand-in for an obfuscated helper class of outside code that no registry serves under this name:
 * only the singleton field AndromoApplication reads.
 */
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
