/*
 * Declares one public static final int constant in a one-field final class, with a different value
 * from the sibling class.
 */
package androidx.lifecycle.z;

public final class a {
    public static final int a = 2131231436;
}
